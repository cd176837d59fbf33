// Stand-in for Bigo Ads SDK's ConsentOptions, not the real library.
package sg.bigo.ads;

/** The privacy rules a user consent is given under. */
public enum ConsentOptions {
    GDPR,
    CCPA
}
