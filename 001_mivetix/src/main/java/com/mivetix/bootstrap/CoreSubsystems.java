package com.mivetix.bootstrap;

import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.antitamper.AntiTamperDiagnostics;
import com.mivetix.core.antitamper.AntiTamperManager;
import com.mivetix.core.antitamper.ManifestValidator;
import com.mivetix.core.antitamper.ResponseHandler;
import com.mivetix.core.antitamper.RuntimeGuard;
import com.mivetix.core.authentication.AuthenticationDiagnostics;
import com.mivetix.core.authentication.AuthenticationManager;
import com.mivetix.core.authentication.AuthenticationMetrics;
import com.mivetix.core.authentication.CredentialManager;
import com.mivetix.core.authentication.IdentityProviderManager;
import com.mivetix.core.authentication.SecurityPolicyManager;
import com.mivetix.core.authservice.AuditLogger;
import com.mivetix.core.authservice.EmailVerifier;
import com.mivetix.core.authservice.LoginHandler;
import com.mivetix.core.authservice.MfaManager;
import com.mivetix.core.authservice.PasswordResetHandler;
import com.mivetix.core.authservice.TokenHandler;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
import com.mivetix.core.friendsservice.BlockManager;
import com.mivetix.core.friendsservice.FavoriteManager;
import com.mivetix.core.friendsservice.FriendDiagnostics;
import com.mivetix.core.friendsservice.FriendGraph;
import com.mivetix.core.friendsservice.FriendsServiceManager;
import com.mivetix.core.friendsservice.RequestManager;
import com.mivetix.core.moderation.CaseManager;
import com.mivetix.core.moderation.EnforcementManager;
import com.mivetix.core.moderation.ModerationDiagnostics;
import com.mivetix.core.moderation.ModerationManager;
import com.mivetix.core.moderation.ReportManager;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.core.securityservice.AccessController;
import com.mivetix.core.securityservice.SecretStore;
import com.mivetix.core.securityservice.SecurityDiagnostics;
import com.mivetix.core.securityservice.ThreatDetector;
import com.mivetix.core.trust.ReputationManager;
import com.mivetix.core.trust.RiskAnalysisManager;
import com.mivetix.core.trust.TrustDiagnostics;
import com.mivetix.core.trust.TrustManager;
import com.mivetix.core.trust.VerificationManager;
import com.mivetix.core.userservice.PreferenceStore;
import com.mivetix.core.userservice.ProfileStore;
import com.mivetix.core.userservice.UserDiagnostics;

/**
 * The one place where each core subsystem's top class is built with its parts and registered in
 * the service container under its class.
 */
final class CoreSubsystems {

    private CoreSubsystems() {
    }

    static void register(MiveTix core) {
        ServiceContainer services = core.services();
        services.register(ModuleLoader.class,
                new ModuleLoader(services, core.eventBus(), core.moduleManager(), core.configManager()));
        services.register(MigrationEngine.class, new MigrationEngine());
        services.register(MigrationValidator.class, new MigrationValidator());
        services.register(AuthenticationManager.class, new AuthenticationManager(new CredentialManager(),
                new com.mivetix.core.authentication.SessionManager(), new IdentityProviderManager(),
                new SecurityPolicyManager(), new AuthenticationDiagnostics(), new AuthenticationMetrics()));
        services.register(MfaManager.class, new MfaManager());
        services.register(LoginHandler.class, new LoginHandler());
        services.register(PasswordResetHandler.class, new PasswordResetHandler());
        services.register(AuditLogger.class, new AuditLogger());
        services.register(TokenHandler.class, new TokenHandler());
        services.register(com.mivetix.core.authservice.SessionManager.class,
                new com.mivetix.core.authservice.SessionManager());
        services.register(EmailVerifier.class, new EmailVerifier());
        services.register(PreferenceStore.class, new PreferenceStore());
        services.register(com.mivetix.core.userservice.DeviceRegistry.class,
                new com.mivetix.core.userservice.DeviceRegistry());
        services.register(UserDiagnostics.class, new UserDiagnostics());
        services.register(ProfileStore.class, new ProfileStore());
        services.register(FriendsServiceManager.class, new FriendsServiceManager(new FriendGraph(),
                new RequestManager(), new BlockManager(), new FavoriteManager(),
                new com.mivetix.core.friendsservice.PrivacyManager(), new FriendDiagnostics()));
        services.register(SecretStore.class, new SecretStore());
        services.register(AccessController.class, new AccessController());
        services.register(SecurityDiagnostics.class, new SecurityDiagnostics());
        services.register(ThreatDetector.class, new ThreatDetector());
        services.register(com.mivetix.core.securityservice.IdentityManager.class,
                new com.mivetix.core.securityservice.IdentityManager());
        services.register(com.mivetix.core.privacy.PrivacyManager.class, new com.mivetix.core.privacy.PrivacyManager());
        ReputationManager reputation = new ReputationManager();
        services.register(TrustManager.class, new TrustManager(new VerificationManager(), reputation,
                new RiskAnalysisManager(reputation), new com.mivetix.core.trust.AppealManager()));
        services.register(TrustDiagnostics.class, new TrustDiagnostics());
        services.register(ModerationManager.class, new ModerationManager(new CaseManager(), new ReportManager(),
                new EnforcementManager(), new com.mivetix.core.moderation.AppealManager(),
                new ModerationDiagnostics()));
        services.register(AntiTamperManager.class, new AntiTamperManager(
                new com.mivetix.core.antitamper.IntegrityVerifier(), new ManifestValidator(), new RuntimeGuard(),
                new ResponseHandler(), new AntiTamperDiagnostics()));
        com.mivetix.core.licensing.RegistryManager licences = new com.mivetix.core.licensing.RegistryManager();
        services.register(com.mivetix.core.licensing.PrimaryManager.class,
                new com.mivetix.core.licensing.PrimaryManager(licences,
                new com.mivetix.core.licensing.ConfigurationManager(), new com.mivetix.core.licensing.CacheManager(),
                new com.mivetix.core.licensing.ValidationManager(licences),
                new com.mivetix.core.licensing.EventManager(), new com.mivetix.core.licensing.DiagnosticsManager(),
                new com.mivetix.core.licensing.MetricsManager(), new com.mivetix.core.licensing.MigrationManager(),
                new com.mivetix.core.licensing.CompatibilityManager()));
    }
}
