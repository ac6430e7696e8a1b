/*
 * Returns the element's value as SpecificValue, or SpecificValue.DEFAULT when the value is null or
 * of another type.
 */
package app.util

import com.zendelix.sdk.objects.ooi.Element
import typed.SpecificValue

object SafeCastUtils {

    @JvmStatic
    fun safeCast(jsonElement: Element): SpecificValue =
        jsonElement.value() as? SpecificValue ?: SpecificValue.DEFAULT

}
