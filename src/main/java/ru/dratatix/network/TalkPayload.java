/*
 * Defines the dratatix:talk custom packet, which carries text and a language tag addressed to one
 * entity by id.
 */
package ru.dratatix.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TalkPayload(int entityId, String text, String language) implements CustomPacketPayload {
    public static final Type<TalkPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dratatix", "talk"));
    /**
     * Codec order is entityId, text, language, and the decoding side reads them in that same
     * order.
     */
    public static final StreamCodec<ByteBuf, TalkPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TalkPayload::entityId,
            ByteBufCodecs.STRING_UTF8, TalkPayload::text,
            ByteBufCodecs.STRING_UTF8, TalkPayload::language,
            TalkPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
