// Stand-in for Minecraft's ByteBufCodecs: VarInt, length-prefixed UTF-8 and boolean fields.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
	public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
	/**
	 * No length limit is checked; Minecraft's STRING_UTF8 throws for strings over 32767
	 * characters, on encode and on decode.
	 */
	public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buffer, value) -> {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeVarInt(buffer, bytes.length);
		buffer.writeBytes(bytes);
	}, buffer -> {
		byte[] bytes = new byte[readVarInt(buffer)];
		buffer.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	});
	public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

	private ByteBufCodecs() {}

	// Seven bits a byte, low bits first; the high bit says another byte follows.
	private static void writeVarInt(ByteBuf buffer, Integer value) {
		int rest = value;
		while ((rest & ~0x7F) != 0) {
			buffer.writeByte((rest & 0x7F) | 0x80);
			rest >>>= 7;
		}
		buffer.writeByte(rest);
	}

	private static Integer readVarInt(ByteBuf buffer) {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			byte part = buffer.readByte();
			value |= (part & 0x7F) << shift;
			if ((part & 0x80) == 0) return value;
			if (shift >= 28) throw new IllegalStateException("VarInt too big");
		}
	}
}
