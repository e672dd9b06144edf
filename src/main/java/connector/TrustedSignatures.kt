package connector

/**
 * Allowlist of trusted Main app certificate SHA-256 hashes.
 */
object TrustedSignatures {
    // Main app signing certificate SHA-256 fingerprints
    val trustedSignatures = buildSet {
        add("26:26:2A:BE:EB:C1:90:23:23:BA:B1:D4:D4:C0:BB:17:7E:30:30:3E:55:F7:3D:5C:18:64:FE:3B:5B:C1:89:0D")
        add("14:00:A6:30:5A:85:A4:17:7D:50:F3:F2:CD:48:0F:25:55:69:E4:C8:EB:CF:91:24:A6:0F:88:AC:D2:EA:A2:EE")
    }
}
