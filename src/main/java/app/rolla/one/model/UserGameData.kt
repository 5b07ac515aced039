package app.rolla.one.model

/** Sent to the stream server as JSON when the player joins the world. */
class UserGameData {
    var userID: Int = 0
    var activitySessionID: Int = 0
    /**
     * Shorts, so a route id or direction must fit in -32768..32767.
     */
    var trackID: Short = 0
    var trackDirection: Short = 0
}
