/*
 * Reads typed values from CDMA data items and groups, turning failures into a caller-chosen
 * default, or into null, instead of throwing. Each group overload looks up the item by key and
 * delegates to the matching item overload; a null group or key returns the default without any
 * lookup, and a null item also gives the default. Also decodes macro names written with
 * placeholder tokens and pulls an operation index out of an experiment name.
 */
package fr.ixsario.fusion.image.util;

import fr.ixsario.cdma.box.reader.AbstractCDMAReader;
import fr.ixsario.fusion.data.file.NexusTool;

import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

public class NexusUtils extends NexusTool {

    /**
     * A null key reads the item's scalar string; otherwise the named attribute's string value is
     * read. Any exception, such as a missing attribute or a non-String result from the inherited
     * getReadValue, yields null.
     */
    public static String getStringValue(IDataItem item, String key) {
        String result = null;
        if (item == null) {
            result = null;
        } else {
            try {
                if (key == null) {
                    result = item.readScalarString();
                } else {
                    result = item.getAttribute(key).getStringValue();
                }
                result = (String) getReadValue(result);
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    public static Short getShortValue(IGroup group, String key,
            Short defaultValue) {
        Short result = defaultValue;
        if (group != null && key != null) {
            // Group overloads only guard group and key; the item overload deals with whatever item
            // the lookup returns, including null.
            result = getShortValue(group.getDataItem(key), defaultValue);
        }
        return result;
    }

    public static Short getShortValue(IDataItem item, Short defaultValue) {
        Short result = defaultValue;
        if (item != null) {
            try {
                result = item.readScalarShort();
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static Integer getIntValue(IGroup group, String key,
            Integer defaultValue) {
        Integer result = defaultValue;
        if (group != null && key != null) {
            result = getIntValue(group.getDataItem(key), defaultValue);
        }
        return result;
    }

    public static Integer getIntValue(IDataItem item, Integer defaultValue) {
        Integer result = defaultValue;
        if (item != null) {
            try {
                result = item.readScalarInt();
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static Long getLongValue(IGroup group, String key, Long defaultValue) {
        Long result = defaultValue;
        if (group != null && key != null) {
            result = getLongValue(group.getDataItem(key), defaultValue);
        }
        return result;
    }

    public static Long getLongValue(IDataItem item, Long defaultValue) {
        Long result = defaultValue;
        if (item != null) {
            try {
                result = item.readScalarLong();
            } catch (Exception e) {
                try {
                    // A failed long read is retried as a double and truncated toward zero, e.g.
                    // 3.9 becomes 3; the default is used only when both reads fail.
                    result = (long) item.readScalarDouble();
                } catch (Exception e1) {
                    result = defaultValue;
                }
            }
        }
        return result;
    }

    public static Float getFloatValue(IGroup group, String key, Float defaultValue) {
        Float result = defaultValue;
        if (group != null && key != null) {
            result = getFloatValue(group.getDataItem(key), defaultValue);
        }
        return result;
    }

    public static Float getFloatValue(IDataItem item, Float defaultValue) {
        Float result = defaultValue;
        if (item != null) {
            try {
                result = item.readScalarFloat();
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static Double getDoubleValue(IGroup group, String key,
            Double defaultValue) {
        Double result = defaultValue;
        if (group != null && key != null) {
            result = getDoubleValue(group.getDataItem(key), defaultValue);
        }
        return result;
    }

    public static Double getDoubleValue(IDataItem item, Double defaultValue) {
        Double result = defaultValue;
        if (item != null) {
            try {
                result = item.readScalarDouble();
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static Boolean getBooleanValue(IGroup group, String key,
            Boolean defaultValue) {
        Boolean result = defaultValue;
        if (group != null && key != null) {
            result = getBooleanValue(group.getDataItem(key), defaultValue);
        }
        return result;
    }

    public static Boolean getBooleanValue(IDataItem item, Boolean defaultValue) {
        Boolean result = defaultValue;
        if (item != null) {
            try {
                // The value is read as one byte: any nonzero byte is true and zero is false, e.g.
                // 2 gives true.
                result = (item.readScalarByte() != (byte) 0 ? true : false);
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        return result;
    }

    public static Object extractArrayValue(IGroup group, String key,
            boolean flat) {
        Object result = null;
        if (group != null && key != null) {
            result = extractArrayValue(group.getDataItem(key), flat);
        }
        return result;
    }

    public static Object extractArrayValue(IDataItem item,
            boolean flat) {
        Object result = null;
        if (item != null) {
            try {
                // flat is passed unchanged to the reader's extraction; any exception gives null,
                // so null can mean a missing item or a failed read.
                result = AbstractCDMAReader.extractArrayValue(item,
                        item.getData(), flat);
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    public static Object extractDoubleOrArrayValue(IGroup group, String key,
            boolean flat) {
        Object result = null;
        if (group != null && key != null) {
            result = extractDoubleOrArrayValue(group.getDataItem(key),
                    flat);
        }
        return result;
    }

    public static Object extractDoubleOrArrayValue(IDataItem item,
            boolean flat) {
        Object result = null;
        if (item != null) {
            try {
                boolean isScalar = item.isScalar();
                // An item not flagged scalar still counts as scalar when every dimension is 1,
                // e.g. shape {1,1} is read as a single Double while {1,3} goes to array
                // extraction; an empty shape also stays scalar.
                if (!isScalar) {
                    isScalar = true;
                    int shape[] = item.getShape();
                    for (int i : shape) {
                        if (i != 1) {
                            isScalar = false;
                            break;
                        }
                    }
                }
                if (isScalar) {
                    result = item.readScalarDouble();
                } else {
                    result = AbstractCDMAReader.extractArrayValue(item,
                            item.getData(), flat);
                }
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    public static String getMacroName(String macroName) {
        // Replacements run in order: "##PLUS##" to "+", "#-" to "(", "-#" to ")", "--__--" to a
        // space; e.g. "a#-b-#" becomes "a(b)". A null name throws.
        return macroName.replace("##PLUS##", "+").replace("#-", "(")
                .replace("-#", ")").replace("--__--", " ");
    }

    public static int getOperationIndex(String expName) {
        int operationIdx;
        if ((expName == null) || (expName.trim().isEmpty())) {
            operationIdx = -1;
        } else {
            // The index is the digits after the last '_' up to the next space or the end, e.g.
            // "scan_12 raw" gives 12 and "scan_abc" gives -1; -1 also covers null, blank names and
            // names without '_'.
            int start = expName.lastIndexOf('_');
            if (start > -1) {
                start++;
                int end = expName.indexOf(' ', start);
                if (end < 0) {
                    end = expName.length();
                }
                try {
                    operationIdx = Integer.parseInt(expName
                            .substring(start, end));
                } catch (Exception numberFormatException) {
                    operationIdx = -1;
                }
            } else {
                operationIdx = -1;
            }
        }
        return operationIdx;
    }
}
