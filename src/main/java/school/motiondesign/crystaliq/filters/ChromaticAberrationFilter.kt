package school.motiondesign.crystaliq.filters

import school.motiondesign.crystaliq.model.FilterEntity

class ChromaticAberrationFilter(properties: FilterEntity) : CrystaliqFilter(properties)
