package javax.jmdns;

import java.net.Inet4Address;
import java.net.Inet6Address;

public abstract class ServiceInfo implements Cloneable {

    /**
     * A single shared array with no elements, so nothing can be written into it.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Selectors for service name components.
     */
    public static enum Component {
        /**
         * Parts of a service name that a caller can pick out one at a time.
         */
        Domain,
        Protocol,
        Application,
        Instance,
        Subtype
    }

	@Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy, so both return the same kind of copy.
        return this.copy();
    }

    public ServiceInfo copy()
    {
        ServiceInfo copy = null;
        try {
            // Shallow copy: fields holding references, such as arrays, are shared between the
            // original and the copy. Cloneable is implemented, so the result is not null.
            copy = (ServiceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Can't happen
        }
        return copy;
    }

	/**
	 * Tells whether the service info is valid.
	 *
	 * @return {@code true} if the service info is valid, {@code false} otherwise.
	 */
	public abstract boolean isValid();

	/**
     * Returns the fully qualified name of the service record.
     *
     * @return service record name.
     */
    public abstract String getQualifiedName();

    public abstract String getServer();

    public abstract String getDomain();

    public abstract String getProtocol();

    @Deprecated
    public abstract String getApplication();

    public abstract Inet4Address[] getInet4Addresses();

    public abstract Inet6Address[] getInet6Addresses();

    /**
     * The service port number.
     */
    public abstract int getPort();

    public abstract int getWeight();

    public abstract int getPriority();

    /**
     * Retrieves the service data bytes.
     *
     * @return the service properties.
     */
    public abstract byte[] getTextBytes();

    public abstract boolean isAnnounced();

    /**
     * Return the text string for the service.
     *
     * @return Return the text string for the service.
     */
    public abstract String getTextString();

    /**
     * Nicely formated version of the service info.
     *
     * @return Nicely formated version of the service info.
     */
    public abstract String getNiceTextString();

    /**
     * String representation of the host address.
     *
     * @return String representation of the host address.
     */
    public abstract String getHostAddress();

    /**
     * String representation of the hostname.
     *
     * @return String representation of the hostname.
     */
    public abstract String getHostName();

}
