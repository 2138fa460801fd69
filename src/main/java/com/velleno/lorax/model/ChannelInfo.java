package com.velleno.lorax.model;

/**
 * One channel of a device. Two infos are equal when their did and channel are, so a list holds
 * one row per channel.
 */
public class ChannelInfo {

	private String did;
	private int channel;
	private boolean isChecked;
	private String name;
	private String nickName;
	private int channelSize;

	public ChannelInfo(String did, int channel, boolean isChecked, String name) {
		this.did = did;
		this.channel = channel;
		this.isChecked = isChecked;
		this.name = name;
	}

	public ChannelInfo(String did, int channel, boolean isChecked, String name, String nickName, int channelSize) {
		this(did, channel, isChecked, name);
		this.nickName = nickName;
		this.channelSize = channelSize;
	}

	public String getDid() {
		return did;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChannelInfo)) {
			return false;
		}
		ChannelInfo other = (ChannelInfo) o;
		return channel == other.channel && did.equals(other.did);
	}

	@Override
	public int hashCode() {
		return did.hashCode() * 31 + channel;
	}
}
