/*
 * Checks a partial service-definition update and, if it passes, merges it into the stored
 * definition of one service. The update method runs validate first, which can rewrite the
 * capabilities value inside the request object, and only then locks the service and copies its
 * current definition. The request's top-level keys are written over that copy, the copy is stored
 * with editService, and the lock is released. Errors surface as KnowledgeServiceException, and a
 * lock conflict is logged and reported as SERVICE_LOCKED.
 */
package com.esri.kgs.core.rest.resources;

import static com.esri.kgs.core.exception.esriKnowledgeServiceLogCode.*;

import com.esri.kgs.common.exception.KGSExceptionUtils;
import com.esri.kgs.core.Initializer;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.util.JavaKGSServiceLockedException;
import com.esri.kgs.util.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Each instance wraps one request, and update may change the JSONObject it was given.
 */
public final class UpdateDefinition {

	private final static Logger theLogger = Logger.getLogger(UpdateDefinition.class.getName());

	private final String tid;
	private final String serviceName;
	private final JSONObject updateDefinitionParams;

	public UpdateDefinition(String tid, String serviceName, JSONObject updateDefinitionParams) {
		this.tid = tid;
		this.serviceName = serviceName;
		this.updateDefinitionParams = updateDefinitionParams;
	}

	public JSONObject update() throws Exception {
		validate();

		final JSONObject service = Initializer.getService(tid, serviceName);
		if (null == service) {
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SERVICE_NOT_FOUND, serviceName);
		}

		final JSONObject updateDefinitionResult = new JSONObject();

		boolean locked = false;
		try {
			Initializer.lockService(tid, serviceName);
			locked = true;
			// The copy is read under the lock, so an update stored meanwhile is kept, and it is
			// what gets edited and stored, so a failure partway through never alters the object
			// returned by getService.
			final JSONObject internalServiceDefinition = new JSONObject(Initializer.getService(tid, serviceName).toString());

			// Each requested key replaces the stored value whole. For example, a new
			// preferredTimeReference object replaces the old object rather than being merged field
			// by field.
			for (String serviceDefDeltaPropName : updateDefinitionParams.keySet()) {
				internalServiceDefinition.put(serviceDefDeltaPropName, updateDefinitionParams.opt(serviceDefDeltaPropName));
			}

			Initializer.editService(tid, serviceName, internalServiceDefinition);

			// The result only reports success; the updated definition itself is not returned.
			updateDefinitionResult.put("success", true);
		} catch (JavaKGSServiceLockedException e) {
			theLogger.severe(KGSExceptionUtils.loggableMessage(e));
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.SERVICE_LOCKED, e);
		} finally {
			// The unlock is in finally, so it also runs when editService fails; a lock held by
			// another caller is left to it.
			if (locked) {
				Initializer.unlockService(tid, serviceName);
			}
		}

		return updateDefinitionResult;
	}

	/**
	 * These are the only property names a request may carry, and the same set is quoted in the
	 * error message when a request breaks that rule.
	 */
	private final Set<String> editableServiceProperties = new HashSet<>(Arrays.asList("maxRecordCount", "searchMaxRecordCount", "description", "copyrightText", "preferredTimeReference", "capabilities", "allowGeometryUpdates"));
	/**
	 * These are the capability names allowed in the comma-separated capabilities value.
	 */
	private final Set<String> capabilities = new HashSet<>(Arrays.asList("Query", "Editing", "Create", "Update", "Delete"));

	private void validate() throws KnowledgeServiceException {
		final Set<String> updatedPropKeys = updateDefinitionParams.keySet();

		// The request is rejected when it is empty or names any key outside the editable set; for
		// example, {"name": "x"} fails here before any per-property check runs.
		if (0 == updatedPropKeys.size() || updatedPropKeys.size() > editableServiceProperties.size() || !editableServiceProperties.containsAll(updatedPropKeys)) {
			throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.UPDATE_SERVICE_DEF_ERROR_INVALID_SERVICE_DEFINITION, editableServiceProperties.toString());
		}

		validateCapabilities();
		validateAllowGeometryUpdates();
		validatePreferredTimeReference();
		validateSearchMaxRecordCount();
		validateMaxRecordCount();
		validateDescription();
		validateCopyrightText();
	}

	private void validateCapabilities() throws KnowledgeServiceException {
		if (updateDefinitionParams.has("capabilities")) {

			// optString turns a non-string value into its text form, so a number such as 5 becomes
			// "5" and is then rejected by the membership check below.
			final String updatedCapabilities = updateDefinitionParams.optString("capabilities");

			if (Utils.isNullOrEmpty(updatedCapabilities)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_CAPABILITIES);
			}

			final Set<String> updatedCapSet = Utils.parseStringToSet(updatedCapabilities, ",");

			if (!capabilities.containsAll(updatedCapSet)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_CAPABILITIES);
			}
			// Query is always kept enabled
			updatedCapSet.add("Query");
			// The normalized list is written back into the request so that update stores it. For
			// example, "Editing,Update" becomes the set {Editing, Update, Query} joined by commas,
			// in the iteration order of the returned set.
			updateDefinitionParams.put("capabilities", String.join(",", updatedCapSet));
		}
	}

	private void validateAllowGeometryUpdates() throws KnowledgeServiceException {
		if (updateDefinitionParams.has("allowGeometryUpdates")) {
			Object val = updateDefinitionParams.get("allowGeometryUpdates");
			if (!(val instanceof Boolean)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_GEOMETRY_UPDATES);
			}
		}
	}

	private void validateSearchMaxRecordCount() throws KnowledgeServiceException {
		if (updateDefinitionParams.has("searchMaxRecordCount")) {
			Object val = updateDefinitionParams.get("searchMaxRecordCount");
			// Only the type is checked here, so any JSON number is accepted for this property.
			if (!(val instanceof Number)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_SEARCH_MAX_RECORD_COUNT);
			}
		}
	}

	private void validateMaxRecordCount() throws KnowledgeServiceException {
		if (updateDefinitionParams.has("maxRecordCount")) {
			Object val = updateDefinitionParams.get("maxRecordCount");
			if (!(val instanceof Number)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_MAX_RECORD_COUNT);
			}
		}
	}

	private void validateDescription() throws KnowledgeServiceException {
		if (updateDefinitionParams.has("description")) {
			Object val = updateDefinitionParams.get("description");
			// A JSON null arrives as JSONObject.NULL rather than a String, so it is rejected here
			// and in the other type checks.
			if (!(val instanceof String)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_DESCRIPTION);
			}
		}
	}

	private void validateCopyrightText() throws KnowledgeServiceException {
		if (updateDefinitionParams.has("copyrightText")) {
			Object val = updateDefinitionParams.get("copyrightText");
			if (!(val instanceof String)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_COPYRIGHT_TEXT);
			}
		}
	}

	private void validatePreferredTimeReference() throws KnowledgeServiceException {
		if (updateDefinitionParams.has("preferredTimeReference")) {
			JSONObject ptr = updateDefinitionParams.optJSONObject("preferredTimeReference");
			// The object must hold exactly these two keys;
			// {"timeZone":"UTC","respectsDaylightSaving":true} passes, but adding a third key
			// fails.
			if (null == ptr || (ptr.keySet().size() != 2) || !ptr.has("respectsDaylightSaving") || !ptr.has("timeZone")) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_PREFERRED_TIME_REF);
			}
			Object val = ptr.get("respectsDaylightSaving");
			if (!(val instanceof Boolean)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_PREFERRED_TIME_REF);
			}
			val = ptr.get("timeZone");
			if (!(val instanceof String)) {
				throw new KnowledgeServiceException(UPDATE_SERVICE_DEF_ERROR_INVALID_PREFERRED_TIME_REF);
			}
		}
	}

}
