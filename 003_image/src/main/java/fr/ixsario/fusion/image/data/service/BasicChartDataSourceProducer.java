/*
 * Publishes one data source holding a String-to-Object map, and registers itself with
 * DataSourceProducerProvider as soon as it is built. Subclasses supply the map through
 * buildData(), which is called once at construction and again on each transmitData(). clean()
 * empties the source and unregisters the producer by its id. Any key whose source production
 * matches the id resolves to the single chartKey, and through it to the one shared chartSource.
 */
package fr.ixsario.fusion.image.data.service;

import fr.ixsario.data.service.BasicKey;
import fr.ixsario.data.service.DataSourceProducerProvider;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.service.IDataSourceProducer;
import fr.ixsario.data.service.IKey;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.Map;

/**
 * A basic {@link IDataSourceProducer} dedicated to charts. This producer may allow to link chart to viewers.
 */
public abstract class BasicChartDataSourceProducer implements IDataSourceProducer {

    /**
     * Describes the data as a Map of String keys to Object values; the anonymous chart source
     * reports it as its type.
     */
    protected static final GenericDescriptor DATA_TYPE = new GenericDescriptor(Map.class,
            new GenericDescriptor(String.class), new GenericDescriptor(Object.class));

    protected String id;
    protected final BasicKey chartKey;
    protected final BasicDataSource<Map<String, Object>> chartSource;

    protected MessageManager messageManager;

    public BasicChartDataSourceProducer(String id, MessageManager messageManager) {
        this.id = id;
        this.messageManager = messageManager;
        chartKey = new BasicKey(id);
        chartKey.setInformationKey(toString());
        chartSource = new BasicDataSource<Map<String, Object>>(chartKey) {
            public GenericDescriptor getDataType() {
                return DATA_TYPE;
            }
        };
        // buildData() runs inside this constructor, so in a subclass it executes before that
        // subclass's own fields are assigned.
        chartSource.setData(buildData());
        // Registration comes last, once key and source both exist.
        DataSourceProducerProvider.pushNewProducer(this);
    }

    public void clean() {
        chartSource.setData(null);
        DataSourceProducerProvider.forgetProducer(id);
    }

    @Override
    public AbstractDataSource<?> createDataSource(IKey key) {
        AbstractDataSource<?> source;
        // Reference comparison is enough because parseKey returns either this exact chartKey or
        // null.
        if (parseKey(key) == chartKey) {
            source = chartSource;
        }
        else {
            source = null;
        }
        return source;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isSourceSettable(IKey key) {
        return false;
    }

    @Override
    public boolean isSourceCreatable(IKey key) {
        return parseKey(key) != null;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public IKey parseKey(IKey key) {
        IKey parsedKey;
        // A key matches only when its source production matches this producer's id by
        // ObjectUtils.sameObject; any other key, and a null key, maps to null.
        if ((key == null) || (!ObjectUtils.sameObject(id, key.getSourceProduction()))) {
            parsedKey = null;
        }
        else {
            parsedKey = chartKey;
        }
        return parsedKey;
    }

    @Override
    public int getRank(IKey key) {
        // Unhandled keys get -1; accepted keys get rank 1.
        int rank = -1;
        if (parseKey(key) != null) {
            rank = 1;
        }
        return rank;
    }

    @Override
    public int[] getShape(IKey key) {
        return null;
    }

    /**
     * Transmits up-to-date data
     */
    public void transmitData() {
        chartSource.setData(buildData());
    }

    /**
     * Returns the chart data
     * 
     * @return The chart data
     */
    protected abstract Map<String, Object> buildData();

}
