package com.calrenia.app.ui.grow

data class GrowState(
    val hasData: Boolean,
    val sections: GrowSections,
    val bar: ApplyBarView,
    val stage: TentId,
    val stageTabs: List<StageTabView>,
    val tents: Map<TentId, TentView>,
    val vpdAutomation: ToggleView,
    val buzzer: BuzzerView,
    val indicators: List<IndicatorView>,
    val power: PowerView,
    val climate: ClimateView,
    val rooms: List<RoomView>,
    val roomEstimator: RoomEstimatorView,
    val exhaust: ExhaustView,
    val fans: List<FanView>,
    val devices: List<DeviceView>,
    val switchHistories: Map<String, SwitchHistoryView>,
    val battery: BatteryView,
    val cameras: List<CameraView>,
    val supplementalLights: List<SupplementalLightView>,
    val controllerHealth: ControllerHealthView,
    val counts: SectionCounts,
    val collapsed: Set<String>,
    val message: String?,
) {
    /** The tent for the current [stage]; throws if [tents] has no entry for it. */
    val tent: TentView get() = tents.getValue(stage)

    /**
     * Returns a copy in which each list, map and set field that is
     * structurally equal to the one in [previous] is replaced by the
     * previous instance, so unchanged sub-states keep their identity.
     */
    fun reusing(previous: GrowState?): GrowState {
        // With no earlier state there is nothing to reuse, so this state is returned as is.
        if (previous == null) return this
        // Fields not named here, including scalars and other views, always come from this state
        // unchanged.
        return copy(
            stageTabs = reusingSame(previous.stageTabs, stageTabs),
            tents = reusingSame(previous.tents, tents),
            indicators = reusingSame(previous.indicators, indicators),
            rooms = reusingSame(previous.rooms, rooms),
            fans = reusingSame(previous.fans, fans),
            devices = reusingSame(previous.devices, devices),
            cameras = reusingSame(previous.cameras, cameras),
            supplementalLights = reusingSame(previous.supplementalLights, supplementalLights),
            collapsed = reusingSame(previous.collapsed, collapsed),
        )
    }

    /**
     * Uses ==, so a new list with the same elements, such as listOf(1, 2) rebuilt as listOf(1, 2),
     * yields the old instance. Each call does a full structural comparison.
     */
    private fun <T> reusingSame(previous: T, next: T): T =
        if (previous == next) previous else next
}
