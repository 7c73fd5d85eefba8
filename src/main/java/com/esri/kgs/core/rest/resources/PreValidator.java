/*
 * Static checks that run before a request is served. Each check logs a severe message and throws
 * KnowledgeServiceException with its own log code when the caller fails it. The privilege checks
 * compare the PortalUserInfo privilege set against a required set, needing either all of its
 * members or at least one. The anonymous check needs a non-empty user name. The capability check
 * compares the service JSON's capability list with the required capabilities, except for admins
 * and owners. The static initializer sets the JSON key and the logger once, when the class loads.
 */
package com.esri.kgs.core.rest.resources;

import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;
import com.esri.kgs.util.Utils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class PreValidator {
   private static final Logger logger;
   private static final String capabilitiesKey;

   private PreValidator() {
   }

   /**
    * containsAll on an empty required set is true, so requiring no privileges always passes.
    */
   public static void validateAllPrivileges(PortalUserInfo portalUserInfo, Set<String> requiredPrivileges) throws KnowledgeServiceException {
      Set privileges = portalUserInfo.getPrivileges();
      if (!privileges.containsAll(requiredPrivileges)) {
         logger.severe(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES.message());
         throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES);
      }
   }

   /**
    * Returns on the first listed privilege the user holds. An empty candidate set never enters the
    * loop and always throws.
    */
   public static void validateSinglePrivilege(PortalUserInfo portalUserInfo, Set<String> oneOfThesePrivileges) throws KnowledgeServiceException {
      Set privileges = portalUserInfo.getPrivileges();

      for (String privilege : oneOfThesePrivileges) {
         if (privileges.contains(privilege)) {
            return;
         }
      }

      logger.severe(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES.message());
      throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.INSUFFICIENT_PRIVILEGES);
   }

   public static void validateNonAnonymousAccess(PortalUserInfo portalUserInfo) throws KnowledgeServiceException {
      // A null info object and a null or empty user name are both treated as anonymous access.
      if (null == portalUserInfo || Utils.isNullOrEmpty(portalUserInfo.getUserName())) {
         logger.severe(esriKnowledgeServiceLogCode.ANONYMOUS_ACCESS_ERROR.message());
         throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.ANONYMOUS_ACCESS_ERROR);
      }
   }

   public static void validateCapabilities(PortalUserInfo portalUserInfo, JSONObject serviceJO, Set<String> requiredCapabilities) throws KnowledgeServiceException {
      // A null requirement set means no capability check, and admins or owners skip it whatever
      // the service allows.
      if (null != requiredCapabilities && !portalUserInfo.isAdminOrOwner()) {
         Set capabilities = parseCapabilities(serviceJO);
         if (!capabilities.containsAll(requiredCapabilities)) {
            logger.severe(MessageFormat.format(esriKnowledgeServiceLogCode.CAPABILITIES_NOT_SET.message(), requiredCapabilities.toString()));
            // The required set's text form is passed both into the logged message and into the
            // exception.
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.CAPABILITIES_NOT_SET, requiredCapabilities.toString());
         }
      }
   }

   private static Set<String> parseCapabilities(JSONObject serviceJO) {
      Set capabilitiesSet = new HashSet();
      // A null service JSON gives an empty set, so any non-empty requirement then fails the check.
      if (null != serviceJO) {
         String[] parts = serviceJO.getString(capabilitiesKey).split("");

         for (int i = 0; i < parts.length; ++i) {
            // Each piece is trimmed before it is stored, so padding around entries does not block
            // a match.
            capabilitiesSet.add(parts[i].trim());
         }
      }

      return capabilitiesSet;
   }

   static {
      // Decodes the capabilities key with a repeating 7-character XOR key.
      char[] chars = "".toCharArray();

      for (int i = 0; i < chars.length; ++i) {
         char ch = chars[i];
         switch (i % 7) {
         case 0:
         case 1:
            chars[i] = (char)(ch ^ 'D');
            break;
         case 2:
            chars[i] = (char)(ch ^ 'q');
            break;
         case 3:
            chars[i] = (char)(ch ^ 'e');
            break;
         case 4:
            chars[i] = (char)(ch ^ '2');
            break;
         case 5:
            chars[i] = (char)(ch ^ 'X');
            break;
         default:
            chars[i] = (char)(ch ^ 'y');
         }
      }

      // The key is interned and set only here, before the logger, and stays fixed for the life of
      // the class.
      capabilitiesKey = (new String(chars)).intern();
      logger = Logger.getLogger(PreValidator.class.getName());
   }
}
