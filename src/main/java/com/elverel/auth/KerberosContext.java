/*
 * Obtains Kerberos credentials for a service account from a keytab and, in impersonation mode,
 * turns them into a credential that acts for another user. The constructor runs its steps in a
 * fixed order. It reads the user to impersonate from attr and picks the service principal from a
 * system property chosen by the mode. It then logs in so that serviceSubject holds the service
 * account's tickets, and only after that does it impersonate, since kerberosLogin needs runAsUser
 * and kerberosImpersonate needs serviceSubject. The impersonation credential is then handed out
 * through properties or serviceSubject; outside impersonation mode, getCredentials builds a fresh
 * service-account credential instead.
 */
package com.elverel.auth;

import com.sun.security.auth.module.Krb5LoginModule;
import com.sun.security.jgss.ExtendedGSSCredential;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(KerberosContext.class);
    private String impersonatedUser;
    private String runAsUser;
    private Subject serviceSubject;
    /**
     * Shared by every instance and set once in the static block; both credential-building lambdas
     * request credentials for this mechanism.
     */
    private static Oid krb5Oid;
    private GSSCredential impersonationCredentials;
    private Map<String, String> attr;
    private Properties properties;
    private boolean isImpersonationAuthMode;

    static {
            // Kerberos mechanism oid
            try {
                krb5Oid = new Oid("1.2.840.113554.1.2.2");
            } catch (GSSException e) {
                // If the Oid cannot be built, the error goes to standard output and the JVM exits
                // with status -1, so no instance ever runs without krb5Oid.
                System.out.println("Error creating Oid: " + e);
                System.exit(-1);
            }
    }

    public KerberosContext(Properties properties, Map<String, String> attr, boolean isImpersonationAuthMode)
            throws Exception {
        this.attr = attr;
        this.properties = properties;
        this.isImpersonationAuthMode = isImpersonationAuthMode;
        impersonatedUser = getImpersonatedUserFromAttr();
        runAsUser = getRunAsUser();
        serviceSubject = kerberosLogin();
        if (isImpersonationAuthMode) {
            impersonationCredentials = kerberosImpersonate();
            addGSSCredentials();
        }
    }

    private String getImpersonatedUserFromAttr() {
        // A missing :workgroup-auth-user entry yields an empty string here rather than an error.
        return stripDomain(attr.getOrDefault(":workgroup-auth-user", ""));
    }

    private String stripDomain(String username) {
        // Only the part after the first backslash is kept, so DOMAIN\name becomes name; names
        // without a backslash, such as a full principal, pass through unchanged.
        if (username.contains("\\")) {
            return username.substring(username.indexOf("\\") + 1);
        }
        return username;
    }

    private String getRunAsUser() throws Exception {
        // Check if tableau.kerb.runas.service.account or tableau.kerb.imp.service.account is set in JVM options
        // This is used in case we are providing full principal the run as user,  e.g.,example@EXAMPLE.COM
        String principal;
        String appOptionRunAsUser;
        // The mode selects both the system property that is read and the setting named in the
        // error message, so a missing value tells the user which setting to add.
        if (isImpersonationAuthMode) {
            principal = System.getProperty("tableau.kerb.imp.service.account", "");
            appOptionRunAsUser = "native_api.datasource_impersonation_runas_principal";

        } else {
            principal = System.getProperty("tableau.kerb.runas.service.account", "");
            appOptionRunAsUser = "native_api.datasource_runas_principal";
        }

        // An unset property and an empty one are both caught here, since the lookup defaults to an
        // empty string.
        if (principal.isEmpty()) {
            throw new Exception("Please add the setting " + appOptionRunAsUser);
        }
        return stripDomain(principal);
    }

    private Subject kerberosLogin() throws Exception {
        Subject serviceSubject = new Subject();
        LoginModule krb5Module = null;
        // Create a LoginModule for the service account from sun.
        try {
            krb5Module = new Krb5LoginModule();
        } catch (Exception e) {
            LOGGER.error("Error loading Krb5LoginModule module", e);
            throw e;
        }
        // Check if tableau.kerb.runas.service.account.keytab or tableau.kerb.imp.service.account.keytab is set in JVM options
        String keytabPath;
        String appOptionKeytabPath;
        if (isImpersonationAuthMode) {
            keytabPath = System.getProperty("tableau.kerb.imp.service.account.keytab", "");
            appOptionKeytabPath = "native_api.datasource_impersonation_runas_keytab_path";
        } else {
            keytabPath = System.getProperty("tableau.kerb.runas.service.account.keytab", "");
            appOptionKeytabPath = "native_api.datasource_runas_keytab_path";
        }

        if (keytabPath.isEmpty()) {
            throw new Exception("Please add the setting " + appOptionKeytabPath);
        }

        // Create LoginModule option parameters
        Map<String, String> options = new HashMap<String, String>();
        // The keytab supplies the key, so doNotPrompt avoids asking for a password; isInitiator
        // makes the login acquire a ticket-granting ticket for outgoing requests, and
        // refreshKrb5Config rereads the Kerberos configuration for this login.
        options.put("principal", runAsUser);
        options.put("useKeyTab", "true");
        options.put("doNotPrompt", "true");
        options.put("keyTab", keytabPath);
        options.put("isInitiator", "true");
        options.put("refreshKrb5Config", "true");

        LOGGER.info("Retrieving TGT for {} using keytab {}", runAsUser, keytabPath);
        // Intialize LoginModule with option parameters
        krb5Module.initialize(serviceSubject, null, null, options);
        // Authenticate using service account
        try {
            // login only authenticates; commit is what places the principal and its tickets into
            // serviceSubject, so both must succeed before the subject is returned.
            krb5Module.login();
            krb5Module.commit();
            return serviceSubject;
        } catch (LoginException e) {
            try {
                // abort clears any partial login state; its own failure is only logged, so the
                // original LoginException is the one rethrown.
                krb5Module.abort();
            } catch (LoginException e1) {
                LOGGER.error("Error aborting Kerberos authentication", e1);
            }
            LOGGER.error("Error authenticating with Kerberos for the user {}: {}", runAsUser, e.getMessage());
            throw e;
        }
    }

    private GSSCredential kerberosImpersonate() throws PrivilegedActionException {
        // Impersonate user
        return Subject.doAs(serviceSubject, (PrivilegedExceptionAction<GSSCredential>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSName selfName = manager.createName(runAsUser, GSSName.NT_USER_NAME);
            GSSCredential selfCreds = manager.createCredential(
                    selfName,
                    GSSCredential.INDEFINITE_LIFETIME, krb5Oid, GSSCredential.INITIATE_ONLY);
            GSSName dbUser = manager.createName(impersonatedUser, GSSName.NT_USER_NAME);
            return ((ExtendedGSSCredential) selfCreds).impersonate(dbUser);
        });

    }

    private void addGSSCredentials() {
        // Oracle connections do not get the impersonation credentials here
        if (attr.get("class").equalsIgnoreCase("oracle")) {
            return;
        }
        // When gss-token-name is present, its value becomes the key for the credential and the
        // marker entry is removed, so properties {gss-token-name=X} end up as {X=credential}.
        if (properties.containsKey("gss-token-name")) {
            properties.put(properties.get("gss-token-name"), impersonationCredentials);
            properties.remove("gss-token-name");
        } else {
            addCredentialsToSubject();
        }
    }

    /**
     * Callers of getServiceSubject see this credential, since it is added to that same subject's
     * private credential set.
     */
    private void addCredentialsToSubject() {
        // Store the impersonation credentials in the subject's private credentials
        serviceSubject.getPrivateCredentials().add(impersonationCredentials);
    }

    public Subject getServiceSubject() {
        return serviceSubject;
    }

    public GSSCredential getImpersonationCredentials() {
        return impersonationCredentials;
    }


    public GSSCredential getRunAsCredentials() throws Exception {
        // Builds a new credential on each call from the tickets in serviceSubject instead of
        // caching one.
        return Subject.doAs(serviceSubject, (PrivilegedExceptionAction<GSSCredential>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSName selfName = manager.createName(runAsUser, GSSName.NT_USER_NAME);
            return manager.createCredential(
                    selfName,
                    GSSCredential.INDEFINITE_LIFETIME, krb5Oid, GSSCredential.INITIATE_ONLY);
        });
    }

    public GSSCredential getCredentials() throws Exception {
        // The impersonation credential is returned even for Oracle, where addGSSCredentials stored
        // it nowhere else.
        if (isImpersonationAuthMode) {
            return getImpersonationCredentials();
        }
        return getRunAsCredentials();
    }
}
