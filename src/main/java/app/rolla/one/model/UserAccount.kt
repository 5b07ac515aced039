/*
 * Account whose userID is sent in the join and disconnect JSON.
 */
package app.rolla.one.model

class UserAccount(var userID: Int = 0)
