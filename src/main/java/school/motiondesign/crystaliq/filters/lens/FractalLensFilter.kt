package school.motiondesign.crystaliq.filters.lens

import school.motiondesign.crystaliq.filters.CrystaliqFilter
import school.motiondesign.crystaliq.model.FilterEntity

class FractalLensFilter(properties: FilterEntity, val structure: LensStructure) : CrystaliqFilter(properties)
