package de.valtalor.sdk.workerperformance

import de.valtalor.sdk.commands.IPgCommandData

/**
 * Represents the user's activity goals.
 *
 * @property totalStepsGoal Step goal.
 * Default is 650.
 *
 * @property totalScansGoal Scan goal.
 * Default is 10000.
 *
 * @property avgScanSpeedGoal Scan speed goal.
 * Default is 1.5
 */
data class PgActivityGoals(
    val totalStepsGoal: Int = 650,
    val totalScansGoal: Int = 10000,
    val avgScanSpeedGoal: Double = 1.5
) : IPgCommandData<PgActivityGoals>
