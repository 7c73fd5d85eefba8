package com.esri.kgs.core.util;

import java.util.Set;

import javax.sql.DataSource;

import org.json.JSONObject;

/**
 * Interface that defines methods that handle the back-end administration of KGB datasources.
 *
 */
public interface IKGSDatasourceManager 
{
    /**
     * Retrieves the one datasource with the specified name and storing under
     * the top-level directory "datasources" of the specified ServicesRepository.
     * @param sourceName The name of the datasource to get
     * @param readOnly Whether or not to get an endpoint that has no write permissions
     * @return DataSource The datasource with the specified name
     */
	public DataSource getDatasource(String repository, String sourceName, boolean readOnly) throws Exception;

    /**
     * Retrieves a set of datasource names that are stored under
     * the top-level directory "datasources" of the specified ServicesRepository.
     */
    public Set<String> getDatasourceNames(String repository) throws Exception;

    /**
     * Stores a new datasource, described in JSON with at least its name, under the specified
     * services repository.
     */
    public void storeDatasource(String repository, JSONObject datasourceDefinition) throws Exception;

    /**
     * Deletes the datasource with the given name from the specified services repository.
     */
    public void deleteDatasource(String repository, String sourceName) throws Exception;
    
    /**
     * Refreshes all the Datasource endpoints under the specified services repository
     * by reading in the persisted list of JSON datasources for the given respository
     * and refreshing the list the cached datasources.
     * @param repository
     * @throws Exception
     */
    public void refreshDatasources(String repository) throws Exception;
    
    /**
     * Refresh the datasource endpoint with the given name under the specified 
     * services repository by first reading in the persisted JSON datasource 
     * and then storing the JSON datasource in the cache as an endpoint
     * @param repository
     * @param datasourceName
     * @throws Exception
     */
    public void refreshDatasource(String repository, String datasourceName) throws Exception;
    
    /**
     * Creates an empty datasource repository
     */
    public void createEmptyDatasourceRepository() throws Exception;
    
    /**
     * Returns a datasource that is not tied to any named repository, so it takes no repository or
     * name argument, unlike getDatasource. Implementations decide what backs it.
     */
    public DataSource getSystemDatasource() throws Exception;
    
}
