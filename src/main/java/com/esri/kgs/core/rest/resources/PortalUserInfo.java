/*
 * Holds a portal user's name, portal flag, admin-or-owner flag and privilege set. Instances come
 * only from the nested Builder, because the constructor is private. The Builder writes each value
 * straight into one private instance and hands that instance out from build.
 */
package com.esri.kgs.core.rest.resources;

import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.exception.esriKnowledgeServiceLogCode;

import java.util.Set;

public final class PortalUserInfo {
   private String userName;
   /**
    * Stays false unless the builder sets it, and the same holds for adminOrOwner.
    */
   private boolean portal = false;
   private boolean adminOrOwner = false;
   /**
    * Null until withPrivileges is called. The getter returns this same set reference, not a copy.
    */
   private Set<String> privileges;

   private PortalUserInfo() {
   }

   public String getUserName() {
      return this.userName;
   }

   public boolean isPortal() {
      return this.portal;
   }

   public boolean isAdminOrOwner() {
      return this.adminOrOwner;
   }

   public Set<String> getPrivileges() {
      return this.privileges;
   }

   public static final class Builder {
      /**
       * Created as soon as the Builder is, so every with-method fills this one object and build
       * returns it as is.
       */
      private final PortalUserInfo info = new PortalUserInfo();
      private boolean built = false;

      public PortalUserInfo.Builder withUserName(String userName) {
         this.info.userName = userName;
         return this;
      }

      public PortalUserInfo.Builder withIsPortal(boolean isPortal) {
         this.info.portal = isPortal;
         return this;
      }

      public PortalUserInfo.Builder withAdminOrOwner(boolean adminOrOwner) {
         this.info.adminOrOwner = adminOrOwner;
         return this;
      }

      public PortalUserInfo.Builder withPrivileges(Set<String> privileges) {
         this.info.privileges = privileges;
         return this;
      }

      /**
       * Marks the builder as built. A second call to build throws OBJECT_MODIFY_AFTER_BUILT
       * instead of handing out the instance again.
       */
      public PortalUserInfo build() throws KnowledgeServiceException {
         this.ensureNotBuilt();
         this.built = true;
         return this.info;
      }

      private void ensureNotBuilt() throws KnowledgeServiceException {
         if (this.built) {
            throw new KnowledgeServiceException(esriKnowledgeServiceLogCode.OBJECT_MODIFY_AFTER_BUILT);
         }
      }
   }
}
