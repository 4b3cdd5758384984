// Stand-in for the game's ServerLevel: a dimension of the integrated server, mirrored to the client's level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        return server.getWorldData().getSeed();
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public void tickTime() {
        gameTime++;
        dayTime++;
        // As the game does, the server sends the time to the clients in this level every second.
        if (server.getTickCount() % 20 == 0) {
            watchingClients().forEach(client -> client.setTimes(gameTime, dayTime));
        }
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.serverLevel() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /** The client levels of this dimension: each client whose player is in it. */
    private List<ClientLevel> watchingClients() {
        List<ClientLevel> clients = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player.client() != null && player.client().level() instanceof ClientLevel client && !clients.contains(client)) {
                clients.add(client);
            }
        }
        return clients;
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state) {
        for (ClientLevel client : watchingClients()) {
            // Sets the block straight on the client's level object, where the game sends a block
            // update packet over the connection to players whose view includes the chunk.
            client.setBlock(pos, state, 3);
            sendFullData(client, pos);
        }
    }

    private void sendFullData(ClientLevel client, BlockPos pos) {
        BlockEntity blockEntity = getBlockEntity(pos);
        BlockEntity clientEntity = client.getBlockEntity(pos);
        if (blockEntity != null && clientEntity != null) {
            clientEntity.handleUpdateTag(blockEntity.getUpdateTag(registryAccess()), registryAccess());
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity == null) {
            return;
        }
        ClientboundBlockEntityDataPacket packet = blockEntity.getUpdatePacket();
        for (ClientLevel client : watchingClients()) {
            BlockEntity clientEntity = client.getBlockEntity(pos);
            if (packet != null && clientEntity != null) {
                // Hands the packet object straight to the client's block entity without encoding
                // it, and reaches every client in this dimension, where the game sends it over the
                // network only to players tracking the chunk.
                clientEntity.onDataPacket(packet, registryAccess());
            }
        }
    }

    /** What a client that enters this dimension receives: every block and block entity. */
    public void sendAllTo(ClientLevel client) {
        for (Map.Entry<BlockPos, BlockState> e : new HashMap<>(states).entrySet()) {
            client.setBlock(e.getKey(), e.getValue(), 3);
            sendFullData(client, e.getKey());
        }
        client.setTimes(gameTime, dayTime);
    }

    /** Block entities saved with the world, by position. */
    public CompoundTag saveBlocks() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<BlockPos, BlockState> e : states.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.put("state", BlockStateIO.save(e.getValue()));
            BlockEntity blockEntity = getBlockEntity(e.getKey());
            if (blockEntity != null) {
                entry.put("entity", blockEntity.saveWithFullMetadata(registryAccess()));
            }
            tag.put(Long.toString(e.getKey().asLong()), entry);
        }
        tag.putLong("DayTime", dayTime);
        tag.putLong("Time", gameTime);
        return tag;
    }

    public void loadBlocks(CompoundTag tag) {
        dayTime = tag.getLong("DayTime");
        gameTime = tag.getLong("Time");
        for (String key : tag.getAllKeys()) {
            if (!(tag.get(key) instanceof CompoundTag entry)) {
                continue;
            }
            BlockPos pos = BlockPos.of(Long.parseLong(key));
            BlockState state = BlockStateIO.load(entry.getCompound("state"));
            states.put(pos, state);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(entry.getCompound("entity"), registryAccess());
                    setBlockEntity(blockEntity);
                }
            }
        }
    }
}
