/*
 * Route for play; routeId and trackDirection go into the join JSON.
 */
package app.rolla.one.model

class RouteModel(val routeId: Int, val trackDirection: Int, val name: String)
