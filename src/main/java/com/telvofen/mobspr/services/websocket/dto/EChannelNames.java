/*
 * Gives each web socket channel a fixed numeric code used on the wire. getFor maps an incoming
 * code back to its constant through a lookup table built on first use.
 */
package com.telvofen.mobspr.services.websocket.dto;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * WSCommand names and their ordinal identities are defined as part of the web socket usage of the protocol.
 *
 */
public enum EChannelNames {
        Init(-1),
        GetSalt(0),
        Mission(1),
        Heal(2),
        HitList(3),
        GetVaults(4),
        AddToVault(5),
        AssigntOUserFromVault(6),
        Stats(7),
        BuySlots(9),
        AcceptFromVault(10),
        RemoveAssignmentOUserFromVault(11),
        GetFamilyMessages(12),
        AddFamilyMessage(13),
        DeleteFamilyMessage(14),
        DeleteFamilyMessageAsLeader(15),
        GetGameUserByDevice(16),
        ItemOwnedByUser(17),
        GetItemsByUser(18),
        Gala(19),
        PitchGala(20),
        IsLotto(21),
    	RegisterLotto(22),
    	Close(1002);
    
    /**
     * Filled on the first getFor call; because getFor is synchronized, only one thread builds it
     * and others see the finished map.
     */
    static Map<Long, EChannelNames> channelNamesByOrdinalMap = null;
    
    public static synchronized EChannelNames getFor(long ordinal){
        if ( channelNamesByOrdinalMap == null ){
            channelNamesByOrdinalMap = new HashMap<Long, EChannelNames>();
            for (EChannelNames v : values()) {
            	channelNamesByOrdinalMap.put(v.value, v);
            }
        }
        
        // Returns null for a code no constant uses, for example 8, which lies in the gap between
        // Stats and BuySlots.
        return channelNamesByOrdinalMap.get(ordinal);
    } 
    
	/**
	 * Protocol code, separate from the enum's own ordinal(): Init has ordinal 0 but value -1.
	 */
	final long value;

	EChannelNames(long value) {
		this.value = value;
	}

	public long value() {
		return value;
	}
}
