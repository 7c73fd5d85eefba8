package com.esri.kgs.core.util;

import org.json.JSONObject;

/**
 * Interface that defines methods that handle the back-end administration of KGB services.
 *
 */
public interface IKGSServiceManager {
	
	/**
     * Stores/Publishes a new Service into Cache and Backing Store; if already stated, re-start service 
     *
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folderName The name of the folder within the services repository where the service is stored
     * @param newService The Service to be stored
     */
    public void storeService(String tokamakHost, String folderName, JSONObject newService) throws Exception;
    
    /**
     * Cache a new Service only; 
     * Cache a copy of the compressed service; as it is being saved in the persistent storage and actively used
     *
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folderName The name of the folder within the services repository 
     * @param newService The Service to use
     */
    public void cacheService(String tokamakHost, String folderName, JSONObject newService) throws Exception;

    /**
     * Deletes the named service.
     *
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folderName The name of the folder with services repository that has the service to be deleted
     * @param serviceName The name of the service to delete (NOT the fully qualified service URL)
     */
    public void deleteService(String tokamakHost, String folderName, String serviceName) throws Exception;

    /**
     * Performs general service editing operations (isEnabled == false to turn the service "off", type == "KGB" to assure that the service is of the expected type, etc.)
     * <p>
     * @remarks Use #storeService to remove embedded documents from a service being saved. This method is intended for use with services that
     * do not contain any embedded documents in order to assure proper service configuration.
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folder The name of the root-level services folder where the service is stored
     * @param serviceName The name of the service to edit
     * @param serviceConfig The service properties to persist embedded to the serviceName service
     */
    public void editService(String tokamakHost, String folder, String serviceName, JSONObject serviceConfig) throws Exception;

    /**
     * Retrieves the named service.
     *
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folderName The name of the folder within the services repository where the service is stored
     * @param serviceName The name of the service to retrieve
     * @return The service described in JSON or null if service does not exist
     */
    public JSONObject getService(String tokamakHost, String folderName, String serviceName) throws Exception;

    /**
     * Retrieves every service, keyed by service name.
     *
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @return The services described in JSON, each with its adminServiceInfo
     */
    public JSONObject getServices(String tokamakHost) throws Exception;

    /**
     * Relates the items of two services.
     *
     * @param fromServiceName The name of the service the relationship starts at
     * @param toServiceName The name of the service the relationship ends at
     * @param relationshipType The type of the relationship
     * @param token The token of the caller
     * @param referer The referring URL
     * @return true if the relationship was added
     */
    public boolean addItemRelationship(String fromServiceName, String toServiceName, String relationshipType, String token, String referer) throws Exception;

    /**
     * Checks to see if the services repository exists
     *
     * @return true if the services repository exists and false otherwise
     */
    public boolean servicesRepositoryAvailable() throws Exception;
    
    /**
     * Creates an empty ServicesRepository
     */
    public void createEmptyServicesRepository() throws Exception;

    /**
     * Checks whether the persistent storage of the services is the expected version
     *
     * @param tokamakHost     The name of the host that contains the Tokamak REST API
     * @param folderName The name of the folder within the services repository where the service is stored
     * @param serviceName The name of the service
     * @param kgsVersion  The release number of Knowledge Graph Server
     */

    public boolean isCorrectServicesRepository(String tokamakHost, String folderName, String serviceName, String kgsVersion) throws Exception;

    /**
     * Tags the given KGS Service with the release number of Knowledge Graph Server
     *
     * @param tokamakHost     The name of the host that contains the Tokamak REST API
     * @param folderName The name of the folder within the services repository where the service is stored
     * @param serviceName The name of the service
     * @param kgsVersion  The release number of Knowledge Graph Server
     */
    public void storeKGSVersion(String tokamakHost, String folderName, String serviceName, String kgsVersion) throws Exception;

    /**
     * Allows for graceful clean up of resources.
     */
    public void close() throws Exception;
    
    /**
     * Checks to see if the user referenced implicitly via the token is authenticated in the user store and has has administrator permissions for the named service.
     * <p>
     * The default implementation returns true.
     * <p>
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param serviceName The name of the service to operate
     * @param folderName  The name of the service group / folder where service is located
     * @param token       The token to check
     * @param referer     The referring URL
     */
    public default boolean hasAdminAccessToService(String tokamakHost, String serviceName, String folderName, String token, String referer) throws Exception {
        // Default grants access to every caller, token and referer, so an implementation that does
        // not override this applies no admin check at all.
        return true;
    }

    /**
     * Stops the named service so that it can get appropriate locks as well as appropriate configuration properties.
     * <p>
     * The default implementation returns true.
     * <p>
     * @remarks This method is called as part of the process in editing an existent service in which the service is first stopped.
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folder      The name of the root-level services folder where the service is stored
     * @param serviceName The name of the service to stop
     */
    public default boolean stopService(String tokamakHost, String folder, String serviceName) throws Exception {
        // Default reports success without stopping anything. Callers that stop a service before
        // editing it will go on to edit a service that is still running unless this is overridden.
        return true;
    }

    /**
     * Starts the named service allowing to move from an editable state back to an active state. This enables user access to
     * the service.
     * <p>
     * The default implementation returns true.
     * <p>
     * @remarks This method is called as part of the process in editing an existent service in which the service is re-started. The
     * somewhat complimentary hook is #stopService.
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folder      The name of the root-level services folder where the service is stored
     * @param serviceName The name of the service to start
     * 
     */
    public default boolean startService(String tokamakHost, String folder, String serviceName) throws Exception {
        // Default reports success without starting anything, which matches the no-op stopService
        // default, so the stop, edit and start sequence stays consistent.
        return true;
    }

    /**
     * Clears the service cache
     *
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     */
    public void clearCache(String tokamakHost) throws Exception;

    /**
     * Clears any cached items associated with the specified service
     *
     * @param tokamakHost     The name of the host that contains the Tokamak REST API
     * @param folderName The name of the folder within the services repository
     * @param serviceName the name of the service within services repository
     */
    public void clearServiceCache(String tokamakHost, String folderName, String serviceName) throws Exception;

    /**
     * Checks whether or not an invocation of the service is currently started.
     * <p>
     * The default implementation returns true.
     * <p>
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folderName The fully qualified name of the folder within the services repository where the service is located
     * The folder separator is the forward slash character "/"; for instance "abc/efg"
     * @param serviceName The name of the service to check started state for
     */
    public default boolean isServiceStarted(String tokamakHost, String folderName, String serviceName) throws Exception {
        // Default always reports started, even for a service that does not exist, so callers
        // cannot use it to detect stopped or missing services unless it is overridden.
        return true;
    }

    /**
     * Notification that the given KGB service is undergoing a structure re-organization
     * This ensures that while service is being worked on; that other threads do not start updating it as well
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folderName The fully qualified name of the folder within the services repository where the service is located
     * @param serviceName The name of the service
     * @throws JavaKGSServiceLockedException If the service locator associated with the service could NOT be created. 
     */
    public default void lockService(String tokamakHost, String folderName, String serviceName) throws JavaKGSServiceLockedException {
    }

    /**
     * Notification from KG server that it has completed its work on modifying a service
     * Undoes lockService
     * @param tokamakHost The name of the host that contains the Tokamak REST API
     * @param folderName The fully qualified name of the folder within the services repository where the service is located
     * @param serviceName The name of the service
     * @throws JavaKGSServiceLockedException If the service locator associated with the service could NOT be released.
     */
    public default void unlockService(String tokamakHost, String folderName, String serviceName) throws JavaKGSServiceLockedException {
    }

}
