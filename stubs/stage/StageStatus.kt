// Stand-in for the Dyte meeting SDK: where the local user stands with respect to the stage.
package stage

enum class StageStatus { OFF_STAGE, REQUESTED_TO_JOIN_STAGE, ACCEPTED_TO_JOIN_STAGE, ON_STAGE }
