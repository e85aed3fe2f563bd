package com.jalderix.nitro.iap

/**
 * Represents display information about a discount.
 * 
 * @property discountAmount Discount amount details.
 * @property percentageDiscount Percentage of the discount.
 */
data class NitroDiscountDisplayInfoAndroid(
  val discountAmount: Variant_NullType_NitroDiscountAmountAndroid?,
  val percentageDiscount: Variant_NullType_Double?
) {
  companion object {
    // Factory used by native code to construct the instance.
    @JvmStatic
    private fun fromCpp(
      discountAmount: Variant_NullType_NitroDiscountAmountAndroid?,
      percentageDiscount: Variant_NullType_Double?
    ): NitroDiscountDisplayInfoAndroid {
      return NitroDiscountDisplayInfoAndroid(discountAmount, percentageDiscount)
    }
  }
}
