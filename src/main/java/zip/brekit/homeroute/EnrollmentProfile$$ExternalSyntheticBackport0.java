/*
 * Declares an empty public final class with no members in this package.
 */
package zip.brekit.homeroute;

public final class EnrollmentProfile$$ExternalSyntheticBackport0 { }
