package com.lanmeto.app

import android.content.Context
import kotlin.jvm.internal.Ref

class `CourseDelivery$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: Ref.IntRef,
    @JvmField val `f$1`: Context,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: DeliveryLesson,
    @JvmField val `f$4`: DownloadJournal
) : (Any?, Any?) -> Any? {
    /**
     * Both arguments must be Long, or the casts throw ClassCastException.
     */
    override fun invoke(obj: Any?, p0: Any?): Any? =
        CourseDelivery.`$r8$lambda$JxBbpYqRV5Ek00CMOYw9_iFZlZo`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, obj as Long, p0 as Long
        )
}
