/*
 * Carries one battery's readings as a Parcelable, so a card fragment's arguments can hold it under
 * "batteryCard" and rebuild it later. writeToParcel writes the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in exactly that order. Each nullable value is preceded
 * by an int flag, 0 for null and 1 for present, and each list also writes its size before its
 * items. Any change to one side must be mirrored on the other, or every later field is read from
 * the wrong position.
 */
package de.dortavik.app.batteryView

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class BatteryCard(var id: UUID?, var fullyLoaded: Boolean, var name: String?, var iScale: Int, var voltage: Float?,
                   var cellVoltages: ArrayList<Float?>?, var cellTemperatures: ArrayList<Float?>?, var remainingCapacity: Int?,
                   var fullChargeCapacity: Int?, var current: Float?, var cycleCount: Int?, var fetTemperature: Float?,
                   var power: Float, var soc: Float) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        // Stored as 1 or 0; reading treats any non-zero int as true.
        parcel.writeInt(if (fullyLoaded) 1 else 0)
        parcel.writeString(name)
        parcel.writeInt(iScale)

        // For example, a voltage of 12.8 writes 1 then 12.8, while null writes only 0 and no
        // float.
        if(voltage == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeFloat(voltage!!)
        }

        // A list such as [3.3, 3.4] is written as 1, 2, 3.3, 3.4, so the reader knows how many
        // floats follow.
        if(cellVoltages != null){
            parcel.writeInt(1)
            parcel.writeInt(cellVoltages!!.size)
            for(item in cellVoltages!!)
                parcel.writeFloat(item!!)
        }
        else parcel.writeInt(0)

        if(cellTemperatures != null){
            parcel.writeInt(1)
            parcel.writeInt(cellTemperatures!!.size)
            for(item in cellTemperatures!!)
                parcel.writeFloat(item!!)
        }
        else parcel.writeInt(0)

        if(remainingCapacity == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(remainingCapacity!!)
        }

        if(fullChargeCapacity == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(fullChargeCapacity!!)
        }

        if(current == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeFloat(current!!)
        }

        if(cycleCount == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeInt(cycleCount!!)
        }

        if(fetTemperature == null) parcel.writeInt(0)
        else{
            parcel.writeInt(1)
            parcel.writeFloat(fetTemperature!!)
        }

        // power and soc are non-null, so they are written with no presence flag and must stay last
        // to match the reader.
        parcel.writeFloat(power)
        parcel.writeFloat(soc)
    }

    companion object CREATOR : Parcelable.Creator<BatteryCard> {
        override fun createFromParcel(parcel: Parcel): BatteryCard {

            // The id goes through Java serialization, so a null id round-trips as null.
            @Suppress("DEPRECATION")
            val idUUID: UUID? = parcel.readSerializable() as UUID?

            val fullyLoadedBool: Boolean = parcel.readInt() != 0

            val name: String? = parcel.readString()

            val iScale: Int = parcel.readInt()

            val voltage:Float?
            voltage = if(parcel.readInt() == 0) null
            else parcel.readFloat()

            var cellVoltages:ArrayList<Float?>?
            cellVoltages = if(parcel.readInt() == 0) null
            else{
                // The size read here sets both the list capacity and how many floats are consumed.
                val size = parcel.readInt()
                val arrList = ArrayList<Float?>(size)
                for(i in 0 until size)
                    arrList.add(parcel.readFloat())
                arrList
            }

            val cellTemperatures: ArrayList<Float?>?
            cellTemperatures = if(parcel.readInt() == 0) null
            else{
                val size = parcel.readInt()
                val arrList = ArrayList<Float?>(size)
                repeat(size) {
                    arrList.add(parcel.readFloat())
                }
                arrList
            }

            val remainingCapacity: Int?
            remainingCapacity = if(parcel.readInt() == 0) null
            else parcel.readInt()

            val fullChargeCapacity: Int?
            fullChargeCapacity = if(parcel.readInt() == 0) null
            else parcel.readInt()

            val current: Float?
            current = if(parcel.readInt() == 0) null
            else parcel.readFloat()

            val cycleCount: Int?
            cycleCount = if(parcel.readInt() == 0) null
            else parcel.readInt()

            val fetTemp: Float?
            fetTemp = if(parcel.readInt() == 0) null
            else parcel.readFloat()

            val power: Float = parcel.readFloat()
            val soc: Float = parcel.readFloat()

            // Arguments follow the constructor's parameter order, which is also the order they
            // were read in.
            return BatteryCard(idUUID, fullyLoadedBool, name, iScale, voltage, cellVoltages, cellTemperatures, remainingCapacity, fullChargeCapacity, current, cycleCount, fetTemp, power, soc)
        }

        /**
         * The Parcelable.Creator contract requires this to return an array of nulls of the
         * requested length.
         */
        override fun newArray(size: Int): Array<BatteryCard?> {
            return arrayOfNulls(size)
        }
    }
}
