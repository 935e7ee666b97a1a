/*
 * Defines the dratatix:bargain custom packet, which carries a proposed price, an argument text, a
 * language and a flag to complete the deal for one entity.
 */
package ru.dratatix.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BargainPayload(int entityId, int proposedPrice, String argument,
                             String language, boolean completeDeal) implements CustomPacketPayload {
    public static final Type<BargainPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dratatix", "bargain"));
    /**
     * Encodes the five fields in declaration order; proposedPrice is a VarInt, so a negative value
     * takes the full five bytes.
     */
    public static final StreamCodec<ByteBuf, BargainPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BargainPayload::entityId,
            ByteBufCodecs.VAR_INT, BargainPayload::proposedPrice,
            ByteBufCodecs.STRING_UTF8, BargainPayload::argument,
            ByteBufCodecs.STRING_UTF8, BargainPayload::language,
            ByteBufCodecs.BOOL, BargainPayload::completeDeal,
            BargainPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
