package ixlavik.utils

import eve.data.ModuleType
import ixlavik.fitting.Module

// The state a module is fitted or imported in when none is given
fun defaultInitialState(moduleType: ModuleType): Module.State =
    if (moduleType.isActivable()) Module.State.ACTIVE else Module.State.ONLINE
