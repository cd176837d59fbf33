// Part of the stand-in for the SDK's server (see Backend.kt): the online leaderboard. It keeps each
// user's leaderboard name and best score per board, and answers a board's ranking.
package com.velriren.backend

import java.util.concurrent.ConcurrentHashMap

object SocialRoutes {
    /** A user's best score on a board, and when it was reached (earlier ranks first on a tie). */
    class Best(val uid: String, val score: Long, val at: Long)

    /** Leaderboard names by uid (/sdk/api/lbUser). */
    @JvmField
    val names: MutableMap<String, String> = ConcurrentHashMap()

    /** Best scores: board id -> uid -> best. */
    @JvmField
    val boards: MutableMap<String, MutableMap<String, Best>> = ConcurrentHashMap()

    fun register(routes: Routes) {
        routes.on("/sdk/api/lbUser", ::user)
        routes.on("/sdk/api/lbScore", ::score)
        routes.on("/sdk/api/lbQuery", ::query)
    }

    /** name: the name the user's entries show. */
    private fun user(call: Call): Reply {
        val account = BackendState.accountBySession(call.session) ?: return Wire.fail("not logged in")
        val name = call["name"].orEmpty().trim()
        if (name.isEmpty()) return Wire.fail("name empty")
        names[account.uid] = name
        return Wire.ok()
    }

    /** id (board), score: kept when it beats the user's best. content.score = the best. */
    private fun score(call: Call): Reply {
        val account = BackendState.accountBySession(call.session) ?: return Wire.fail("not logged in")
        val board = call["id"].orEmpty()
        val score = call["score"]?.toLongOrNull() ?: return Wire.fail("score invalid")
        if (board.isEmpty()) return Wire.fail("board empty")
        val best = boards.getOrPut(board) { ConcurrentHashMap() }.merge(account.uid, Best(account.uid, score, System.nanoTime())) { old, new ->
            if (new.score > old.score) new else old
        }!!
        return Wire.ok(Wire.obj("score" to best.score))
    }

    /** id (board), type ("global": every user). content.list = [{rank, name, score}], best first. */
    private fun query(call: Call): Reply {
        val board = call["id"].orEmpty()
        if (board.isEmpty()) return Wire.fail("board empty")
        if (call["type"] != "global") return Wire.fail("type invalid")
        val ranked = boards[board]?.values.orEmpty().sortedWith(compareByDescending<Best> { it.score }.thenBy { it.at })
        val list = ranked.mapIndexed { i, best ->
            Wire.obj("rank" to i + 1, "name" to nameOf(best.uid), "score" to best.score)
        }
        return Wire.ok(Wire.obj("list" to list))
    }

    private fun nameOf(uid: String): String =
        names[uid] ?: BackendState.accounts[uid]?.name?.takeIf { it.isNotEmpty() } ?: uid

    /** Forgets names and scores (between tests). */
    @JvmStatic
    fun reset() {
        names.clear(); boards.clear()
    }
}
