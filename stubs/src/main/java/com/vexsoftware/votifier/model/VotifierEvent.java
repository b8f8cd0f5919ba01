// Stand-in for Votifier's VotifierEvent.
package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;

/**
 * Unlike Votifier's event, no handler list is kept.
 */
public class VotifierEvent extends Event {
    private final Vote vote;

    public VotifierEvent(Vote vote) { this.vote = vote; }

    public Vote getVote() { return vote; }
}
