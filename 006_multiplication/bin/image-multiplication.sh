#!/bin/sh
# Runs fr.ixsario.image.multiplication.ImageMultiplication on the images of a NeXus file.
# Used as is by the image program's external worker (see image-multiplication.properties beside this file).
# Classpath: $IMAGE_OPERATION_CP when set; otherwise the jars that "mvn install" builds
# (006_multiplication/target, stubs/target) and their dependencies in the local Maven repository.
DIR=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$DIR/../.." && pwd)
M2=${M2_REPO:-$HOME/.m2/repository}
CP=${IMAGE_OPERATION_CP:-$DIR/../target/multiplication-1.0-SNAPSHOT.jar:$ROOT/stubs/target/stubs-1.0-SNAPSHOT.jar\
:$M2/io/jhdf/jhdf/0.9.4/jhdf-0.9.4.jar:$M2/org/apache/commons/commons-lang3/3.14.0/commons-lang3-3.14.0.jar\
:$M2/com/ning/compress-lzf/1.1.2/compress-lzf-1.1.2.jar:$M2/org/lz4/lz4-java/1.8.0/lz4-java-1.8.0.jar\
:$M2/org/slf4j/slf4j-api/1.7.36/slf4j-api-1.7.36.jar:$M2/ch/qos/logback/logback-classic/1.2.13/logback-classic-1.2.13.jar\
:$M2/ch/qos/logback/logback-core/1.2.13/logback-core-1.2.13.jar}
exec java -cp "$CP" fr.ixsario.image.multiplication.ImageMultiplication "$@"
