/*
 * Declares the operations an environment must supply for reading uploaded items, as a stream or as
 * JSON info, by request id, and for running jobs by id through status, messages, result,
 * cancellation and deletion.
 */
package com.esri.kgs.core.util;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public interface IKGSEnvironmentManager {
    public InputStream getUploadedItemAsStream(String reqId) throws Exception;
    
    public JSONObject getUploadedItemInfo(String reqId) throws Exception;
	
	/**
	 * The returned string is the job id that the other job methods here take as their argument.
	 */
	public String createJob(Map<String, String> params) throws Exception;
	
	public void updateJobStatus(String jobId, String status) throws Exception;
	
	public String getJobStatus(String jobId) throws Exception;
	
	public String[] getJobMessages(String jobId) throws Exception;
	
	public void setJobResult(String jobId, Object result) throws Exception;
	
	public Object getJobResult(String jobId) throws Exception;	
	
	public void cancelJob(String jobId) throws Exception;
	
	public void deleteJob(String jobId) throws Exception;
}
