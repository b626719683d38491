package school.motiondesign.crystaliq.filters

import android.content.Context
import school.motiondesign.crystaliq.model.FilterEntity

class WatermarkFilter(properties: FilterEntity, private val context: Context) : CrystaliqFilter(properties)
