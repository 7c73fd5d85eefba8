/*
 * Checks request preconditions through the log code each failure carries. A PortalUserInfo builder
 * refuses a second build(), and a user built without a user name fails the non-anonymous check.
 * validateSinglePrivilege passes when the user holds any one of the listed privileges, while
 * validateAllPrivileges needs every one. Query and search parameter objects are rejected when a
 * required value is missing or out of form.
 */
package com.esri.kgs;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.kgs.common.exception.CommonException;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.rest.resources.PreValidator;
import com.esri.kgs.core.util.JsonAPIConsts;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RequestChecksTest {

    /**
     * Casts to CommonException to read the log code; if a thrown exception were not a
     * CommonException, the cast would throw ClassCastException and fail the test.
     */
    private static Object code(Exception e) {
        return ((CommonException) e).getLogCode();
    }

    @Test
    void userChecks() throws Exception {
        PortalUserInfo.Builder builder = new PortalUserInfo.Builder().withUserName("ann").withPrivileges(Set.of("view", "edit"));
        PortalUserInfo user = builder.build();
        // The builder has already built once, so reusing it must fail with
        // OBJECT_MODIFY_AFTER_BUILT.
        assertEquals(esriKnowledgeServiceLogCode.OBJECT_MODIFY_AFTER_BUILT, code(assertThrows(KnowledgeServiceException.class, builder::build)));

        assertDoesNotThrow(() -> PreValidator.validateNonAnonymousAccess(user));
        // No user name is given, so the user counts as anonymous.
        PortalUserInfo anonymous = new PortalUserInfo.Builder().withPrivileges(Set.of()).build();
        assertEquals(esriKnowledgeServiceLogCode.ANONYMOUS_ACCESS_ERROR,
                code(assertThrows(KnowledgeServiceException.class, () -> PreValidator.validateNonAnonymousAccess(anonymous))));

        // The user holds view and edit, so sharing just edit with the set is enough here, while
        // admin and publish share nothing.
        assertDoesNotThrow(() -> PreValidator.validateSinglePrivilege(user, Set.of("admin", "edit")));
        assertEquals(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES,
                code(assertThrows(KnowledgeServiceException.class, () -> PreValidator.validateSinglePrivilege(user, Set.of("admin", "publish")))));
        // Here every listed privilege is needed: the set view and admin fails because admin is
        // missing.
        assertDoesNotThrow(() -> PreValidator.validateAllPrivileges(user, Set.of("view", "edit")));
        assertEquals(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES,
                code(assertThrows(KnowledgeServiceException.class, () -> PreValidator.validateAllPrivileges(user, Set.of("view", "admin")))));
    }

    @Test
    void queryAndSearchParameters() {
        // An openCypherQuery value is required, so the empty object that follows is rejected.
        assertDoesNotThrow(() -> JsonAPIConsts.validateQueryParams(new JSONObject().put("openCypherQuery", "MATCH (n) RETURN n")));
        assertEquals(esriKnowledgeServiceLogCode.REQUEST_PARAMETER_INVALID,
                code(assertThrows(KnowledgeServiceException.class, () -> JsonAPIConsts.validateQueryParams(new JSONObject()))));
        // Each object below breaks one rule and must be rejected: a blank searchQuery, a
        // typeCategoryFilter of nodes, a maxNumResults of 0, and a returnSearchContext given as
        // the string yes.
        for (JSONObject bad : new JSONObject[]{new JSONObject().put("searchQuery", " "),
                new JSONObject().put("searchQuery", "x").put("typeCategoryFilter", "nodes"),
                new JSONObject().put("searchQuery", "x").put("maxNumResults", 0),
                new JSONObject().put("searchQuery", "x").put("returnSearchContext", "yes")}) {
            assertEquals(esriKnowledgeServiceLogCode.REQUEST_PARAMETER_INVALID,
                    code(assertThrows(KnowledgeServiceException.class, () -> JsonAPIConsts.validateSearchParams(bad))));
        }
    }
}
