package javax.jmdns;

import java.util.EventObject;

/**
 * A service event.
 * 
 */
public abstract class ServiceEvent extends EventObject implements Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // clone and copy give the same result.
        return this.copy();
    }

    public ServiceEvent copy()
    {
        ServiceEvent copy = null;

        try {
            // Object.clone copies field references, so the source and any referenced objects are
            // shared with the copy. Cloneable is implemented, so the catch is never reached and
            // the result is not null.
            copy = (ServiceEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            // can't happen
        }
        return copy;
    }

	public abstract JmDNS getDNS();

    /**
     * The type of the service.
     */
    public abstract String getType();

    /**
     * The name of the service.
     */
    public abstract String getName();

    /**
     * The service info record.
     */
    public abstract ServiceInfo getInfo();

    /**
     * Creates a new instance.
     * 
     * @param source
     *             The object that created the event.
     */
    public ServiceEvent(Object source)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
    }

}
