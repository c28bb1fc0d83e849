package net.belteria.tracking

/** Information about this tracking SDK, shared by the bundles' additional info. */
interface SdkInfo {
    companion object {
        /**
         * One shared instance that keeps every default of SdkInfo.
         */
        val info: SdkInfo = object : SdkInfo {}
    }
}
