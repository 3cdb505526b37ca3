/*
 * An operator record that can travel in an Intent or Bundle. The four strings are written and read
 * back in the same order.
 */
package com.ri.rechargeportal.domain.operators.model

import android.os.Parcel
import android.os.Parcelable

/** An operator: from the login's operator list, the launch intent or the number lookup. */
data class OperatorDataItemResponse(
    val id: String,
    val name: String,
    val logo: String,
    val type: String
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(logo)
        parcel.writeString(type)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OperatorDataItemResponse> {
        /**
         * Reads must follow the order of writeToParcel. A null string comes back as an empty
         * string, so no field is ever null after unparceling.
         */
        override fun createFromParcel(parcel: Parcel) = OperatorDataItemResponse(
            parcel.readString().orEmpty(), parcel.readString().orEmpty(),
            parcel.readString().orEmpty(), parcel.readString().orEmpty()
        )

        override fun newArray(size: Int) = arrayOfNulls<OperatorDataItemResponse>(size)
    }
}
