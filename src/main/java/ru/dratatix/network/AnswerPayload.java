/*
 * Defines the dratatix:answer custom packet, which carries a speaker's reply for an entity along
 * with bargaining values, and the stream codec that writes and reads it.
 */
package ru.dratatix.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AnswerPayload(int entityId, String speaker, String answer, boolean villager, boolean openBargain,
                            int price, int minPrice, int maxPrice, int agreement, String emotion) implements CustomPacketPayload {
    public static final Type<AnswerPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dratatix", "answer"));
    /**
     * Fields are written and read in exactly this order, ints as VarInts and strings as UTF-8;
     * both sides must use the same codec, so adding or reordering a field changes the wire format.
     */
    public static final StreamCodec<ByteBuf, AnswerPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AnswerPayload::entityId,
            ByteBufCodecs.STRING_UTF8, AnswerPayload::speaker,
            ByteBufCodecs.STRING_UTF8, AnswerPayload::answer,
            ByteBufCodecs.BOOL, AnswerPayload::villager,
            ByteBufCodecs.BOOL, AnswerPayload::openBargain,
            ByteBufCodecs.VAR_INT, AnswerPayload::price,
            ByteBufCodecs.VAR_INT, AnswerPayload::minPrice,
            ByteBufCodecs.VAR_INT, AnswerPayload::maxPrice,
            ByteBufCodecs.VAR_INT, AnswerPayload::agreement,
            ByteBufCodecs.STRING_UTF8, AnswerPayload::emotion,
            AnswerPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
