package net.renrivel.appserver.admin;

public interface RateCounter {

    /**
     * Names the counter; implementations here return the value fixed at construction.
     */
    public abstract String getCounterName();

    /**
     * Retrieve data points needed to recalculate the value of this counter.
     */
    public abstract void updateValue();

    /**
     * Return the last value recorded by updateValue.
     * 
     * @return
     */
    public abstract double getValue();

}
