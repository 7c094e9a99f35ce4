/*
 * Stand-in for the device's factory reset protection store, which Robolectric's
 * ShadowDevicePolicyManager does not keep: the policy set is the policy read back.
 */
package com.aldavio.lock

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
open class ShadowMuroDeCuenta : ShadowDevicePolicyManager() {
    private var politica: FactoryResetProtectionPolicy? = null

    @Implementation
    protected fun setFactoryResetProtectionPolicy(admin: ComponentName?, policy: FactoryResetProtectionPolicy?) {
        politica = policy
    }

    @Implementation
    protected fun getFactoryResetProtectionPolicy(admin: ComponentName?): FactoryResetProtectionPolicy? = politica
}
