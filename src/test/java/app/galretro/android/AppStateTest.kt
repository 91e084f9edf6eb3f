/*
 * Unit-tests AppState without a server by feeding it CoreEvent values directly and reading its
 * fields back. signedIn builds a state after LoggedIn and SessionReady for user 5, with channels 1
 * and 2 and users 5 and 9, and then opens channel 1. Each test starts from that state, so its
 * counts and keys assume that setup.
 */
package app.galretro.android

import app.galretro.core.ChannelInfo
import app.galretro.core.ChatMessage
import app.galretro.core.CoreEvent
import app.galretro.core.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules by which AppState folds the engine's events into what the screens show. */
class AppStateTest {
    private val me = 5L
    private val peer = 9L

    /**
     * When at is omitted it equals id, so timestamps follow ids. A null channelId with a
     * recipientId makes the message a DM.
     */
    private fun msg(id: Long, channelId: Long?, userId: Long, recipientId: Long? = null, at: Long = id) = ChatMessage(
        id, channelId, recipientId, userId, "u$userId", null, null, null, "m$id", at, false, false,
        null, null, null, emptyList(), emptyList(), emptyList(),
    )

    private fun signedIn() = AppState().apply {
        apply(CoreEvent.LoggedIn(me, "me", null, null, "t"))
        apply(CoreEvent.SessionReady(
            listOf(ChannelInfo(1, "general", null, true, false, false, 0, 0u), ChannelInfo(2, "random", null, true, false, false, 1, 0u)),
            listOf(UserInfo(me, "me", null, null, null, true, 0, false), UserInfo(peer, "peer", null, null, null, true, 0, false)),
            7000u, 0u,
        ))
        // Channel 1 is on screen, so its messages must not count as unread.
        target = ChatTarget.Channel(1)
    }

    @Test
    fun unreadCountsOnlyWhatIsNotOnScreen() {
        val s = signedIn()
        // The signed-in user is left out of users, leaving only the peer.
        assertEquals(listOf(peer), s.users.map { it.id })
        s.apply(CoreEvent.Chat(msg(1, 1, peer)))
        s.apply(CoreEvent.Chat(msg(2, 2, peer)))
        s.apply(CoreEvent.Chat(msg(3, 2, me)))
        s.apply(CoreEvent.Chat(msg(4, null, peer, me)))
        // Message 1 arrives in the open channel and message 3 is the user's own. Only message 2
        // counts, so channel 1 stays at 0 and channel 2 reaches 1.
        assertEquals(listOf(0u, 1u), s.channels.map { it.unreadCount })
        // Message 4 is a DM from the peer while a channel is open. It counts once and marks the
        // peer as a recent DM.
        assertEquals(1L, s.users[0].unreadCount)
        assertTrue(s.users[0].isRecentDm)
        s.clearChannelUnread(2)
        s.clearUnread(peer)
        assertEquals(0u, s.channels[1].unreadCount)
        assertEquals(0L, s.users[0].unreadCount)
        // A DM from the open conversation's peer is not counted.
        s.target = ChatTarget.Dm(peer)
        s.apply(CoreEvent.Chat(msg(5, null, peer, me)))
        assertEquals(0L, s.users[0].unreadCount)
        // Both DMs are kept in id order, whether or not they were counted.
        assertEquals(listOf(4L, 5L), s.messagesFor(ChatTarget.Dm(peer)).map { it.id })
    }

    @Test
    fun historyMergesInOrderAndKeysHasMoreByConversation() {
        val s = signedIn()
        s.apply(CoreEvent.Chat(msg(10, 1, peer)))
        s.apply(CoreEvent.History(listOf(msg(7, 1, peer), msg(10, 1, peer)), true))
        // The page repeats message 10, and the merged list holds it only once, after 7.
        assertEquals(listOf(7L, 10L), s.messagesFor(ChatTarget.Channel(1)).map { it.id })
        // Channel pages are keyed as c followed by the channel id.
        assertEquals(true, s.hasMore["c:1"])
        // A DM page whose first message is mine is keyed by the other party.
        s.apply(CoreEvent.History(listOf(msg(3, null, me, peer)), false))
        assertEquals(false, s.hasMore["d:$peer"])
        s.apply(CoreEvent.History(emptyList(), false))
        // An empty page has no message to key by, so the existing entries stay as they were.
        assertEquals(true, s.hasMore["c:1"])
    }

    @Test
    fun editsReactionsDeletesAndTypingFollowTheirTargets() {
        val s = signedIn()
        s.apply(CoreEvent.Chat(msg(1, 1, peer)))
        s.apply(CoreEvent.MessageEdited(1, "changed", 99))
        assertEquals("changed", s.messages[0].content)
        assertTrue(s.messages[0].isEdited)
        s.apply(CoreEvent.Typing(peer, "peer", 1, null, true))
        s.apply(CoreEvent.Typing(peer, "peer", 2, null, true))
        // Typing in two channels by one author still leaves a single entry. One stop, here for
        // channel 1, removes it.
        assertEquals(mapOf(peer to "peer"), s.typingAuthors.toMap())
        s.apply(CoreEvent.Typing(peer, "peer", 1, null, false))
        assertTrue(s.typingAuthors.isEmpty())
        s.apply(CoreEvent.UserStatus(peer, false, "renamed"))
        // userFor reads the current name from users, so the rename shows on an older message.
        assertEquals("renamed", s.userFor(s.messages[0]).name)
        s.apply(CoreEvent.MessageDeleted(1))
        assertTrue(s.messages.isEmpty())
        s.reset("bye")
        assertEquals("bye", s.status)
        assertTrue(!s.loggedIn && s.channels.isEmpty() && s.target == null)
    }
}
