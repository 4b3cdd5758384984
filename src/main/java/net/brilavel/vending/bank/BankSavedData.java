/*
 * Keeps the server-wide bank records in one saved-data object attached to the overworld. It holds
 * per-player balances and loans keyed by UUID, a lowercase-name index of players seen, loan
 * settings, and the last in-game day processed. get fetches or creates the object through the
 * overworld data storage, using load to rebuild it from NBT and save to write it back.
 * rememberProfile fills both maps, and account and findKnownPlayer read them. applyDailyInterest
 * acts only when the day count has advanced, and on those days it settles overdue loans against
 * bank balances.
 */
package net.brilavel.vending.bank;

import com.mojang.authlib.GameProfile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.currency.CurrencyHelper;

public class BankSavedData extends SavedData {
    private static final String DATA_NAME = "speakepieeconomy_bank";
    private final Map<UUID, Account> accounts = new HashMap<>();
    private final Map<String, KnownPlayer> knownPlayers = new HashMap<>();
    /**
     * Long.MIN_VALUE marks that no day has been processed yet; the first applyDailyInterest call
     * then only records the current day.
     */
    private long lastProcessedDay = Long.MIN_VALUE;
    /**
     * Both loan settings read the config when the object is constructed, so a new instance, or a
     * loaded one whose tag lacks these keys, starts with the configured defaults.
     */
    private double annualLoanInterestPercent = VendingConfig.ATM_DEFAULT_LOAN_INTEREST_PERCENT.get();
    private int loanTermDays = VendingConfig.ATM_DEFAULT_LOAN_TERM_DAYS.get();

    public static BankSavedData get(ServerLevel level) {
        // Always resolved through the overworld's storage, so every dimension shares the same bank
        // instance.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(BankSavedData::new, BankSavedData::load), DATA_NAME);
    }

    public static BankSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        BankSavedData data = new BankSavedData();
        // A missing key restores the not-yet-processed sentinel rather than 0, so the first daily
        // call only records the day instead of settling loans.
        data.lastProcessedDay = tag.contains("LastProcessedDay") ? tag.getLong("LastProcessedDay") : Long.MIN_VALUE;
        if (tag.contains("AnnualLoanInterestPercent")) {
            data.annualLoanInterestPercent = tag.getDouble("AnnualLoanInterestPercent");
        }
        if (tag.contains("LoanTermDays")) {
            data.loanTermDays = tag.getInt("LoanTermDays");
        }
        ListTag accountList = tag.getList("Accounts", Tag.TAG_COMPOUND);
        for (int i = 0; i < accountList.size(); i++) {
            CompoundTag entry = accountList.getCompound(i);
            // Account entries without a UUID are dropped silently.
            if (!entry.hasUUID("Id")) {
                continue;
            }
            UUID id = entry.getUUID("Id");
            Account account = new Account();
            account.lastKnownName = entry.getString("Name");
            // Balances are rounded up in magnitude to the smallest unit of the currently active
            // currency mode, and negative values keep their sign.
            account.bankBalanceUnits = normalizeStoredUnits(entry.getLong("BankBalance"));
            account.savingsBalanceUnits = normalizeStoredUnits(entry.getLong("SavingsBalance"));
            // Unlike balances, a negative stored loan is clamped to 0 before rounding.
            account.outstandingLoanUnits = CurrencyHelper.ceilToSmallest(Math.max(0L, entry.getLong("OutstandingLoan")), CurrencyHelper.currentMode());
            account.loanDueDay = entry.getLong("LoanDueDay");
            data.accounts.put(id, account);
        }
        ListTag knownList = tag.getList("KnownPlayers", Tag.TAG_COMPOUND);
        for (int i = 0; i < knownList.size(); i++) {
            CompoundTag entry = knownList.getCompound(i);
            if (!entry.hasUUID("Id")) {
                continue;
            }
            String name = entry.getString("Name");
            // Blank names are skipped, and a later entry whose lowercase name matches an earlier
            // one replaces it.
            if (!name.isBlank()) {
                UUID id = entry.getUUID("Id");
                data.knownPlayers.put(name.toLowerCase(Locale.ROOT), new KnownPlayer(id, name));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("LastProcessedDay", lastProcessedDay);
        tag.putDouble("AnnualLoanInterestPercent", annualLoanInterestPercent);
        tag.putInt("LoanTermDays", loanTermDays);
        ListTag accountList = new ListTag();
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            CompoundTag accountTag = new CompoundTag();
            accountTag.putUUID("Id", entry.getKey());
            accountTag.putString("Name", entry.getValue().lastKnownName);
            accountTag.putLong("BankBalance", entry.getValue().bankBalanceUnits);
            accountTag.putLong("SavingsBalance", entry.getValue().savingsBalanceUnits);
            accountTag.putLong("OutstandingLoan", entry.getValue().outstandingLoanUnits);
            accountTag.putLong("LoanDueDay", entry.getValue().loanDueDay);
            accountList.add(accountTag);
        }
        tag.put("Accounts", accountList);
        ListTag knownList = new ListTag();
        // Written through listKnownPlayers, so the saved list is in case-insensitive name order.
        for (KnownPlayer player : listKnownPlayers()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", player.id());
            entry.putString("Name", player.name());
            knownList.add(entry);
        }
        tag.put("KnownPlayers", knownList);
        return tag;
    }

    /**
     * Ignores null or blank profiles. A player who changes name keeps the old name entry pointing
     * at the same UUID, and a new player taking an existing name overwrites that entry.
     */
    public void rememberProfile(GameProfile profile) {
        if (profile == null || profile.getId() == null || profile.getName() == null || profile.getName().isBlank()) {
            return;
        }
        String cleanName = profile.getName().trim();
        Account account = accounts.computeIfAbsent(profile.getId(), id -> new Account());
        account.lastKnownName = cleanName;
        knownPlayers.put(cleanName.toLowerCase(Locale.ROOT), new KnownPlayer(profile.getId(), cleanName));
        setDirty();
    }

    /**
     * Returns an unmodifiable snapshot sorted by lowercase name.
     */
    public List<KnownPlayer> listKnownPlayers() {
        return knownPlayers.values().stream()
                .sorted(Comparator.comparing(player -> player.name().toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Returns null for null, blank or unknown names; the input is trimmed and lowercased to match
     * the keys rememberProfile writes.
     */
    public KnownPlayer findKnownPlayer(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return knownPlayers.get(name.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Creates an empty account on first access without calling setDirty, so callers that change
     * the returned mutable Account must mark the data dirty for it to be saved.
     */
    public Account account(UUID id) {
        return accounts.computeIfAbsent(id, ignored -> new Account());
    }

    public double annualLoanInterestPercent() {
        return annualLoanInterestPercent;
    }

    public int loanTermDays() {
        return loanTermDays;
    }

    public void setLoanSettings(double annualInterestPercent, int loanTermDays) {
        this.annualLoanInterestPercent = annualInterestPercent;
        // The interest rate is stored unchecked, but the term is clamped to between 1 and the
        // configured maximum; for example, 0 becomes 1.
        this.loanTermDays = Math.max(1, Math.min(loanTermDays, VendingConfig.ATM_MAX_LOAN_DAYS.get()));
        setDirty();
    }

    public void applyDailyInterest(ServerLevel level) {
        // Each day is 24000 ticks, so day time 0–23999 is day 0 and 24000 is day 1.
        long currentDay = level.getServer().overworld().getDayTime() / 24000L;
        if (lastProcessedDay == Long.MIN_VALUE) {
            lastProcessedDay = currentDay;
            setDirty();
            return;
        }
        // A same or earlier day, as after the time is set back, does nothing, so repeated calls
        // within one day settle nothing twice.
        if (currentDay <= lastProcessedDay) {
            return;
        }
        // Overdue loans are deducted from the bank balance in full.
        for (Account account : accounts.values()) {
            // A due day of 0 means no due day. A loan due on day 5 is settled on the first pass
            // where currentDay is 5 or more, even if days were skipped.
            if (account.outstandingLoanUnits != 0L && account.loanDueDay > 0L && account.loanDueDay <= currentDay) {
                // A saturating subtraction lets the balance go negative without wrapping on
                // overflow.
                account.bankBalanceUnits = CurrencyHelper.saturatingSubtract(account.bankBalanceUnits, account.outstandingLoanUnits);
                account.outstandingLoanUnits = 0L;
                account.loanDueDay = 0L;
            }
        }
        lastProcessedDay = currentDay;
        setDirty();
    }

    public long currentDay(ServerLevel level) {
        return level.getServer().overworld().getDayTime() / 24000L;
    }

    /**
     * Rounds the magnitude up and keeps the sign, so a negative amount is rounded away from zero
     * just like a positive one.
     */
    private static long normalizeStoredUnits(long units) {
        if (units >= 0L) {
            return CurrencyHelper.ceilToSmallest(units, CurrencyHelper.currentMode());
        }
        // Long.MIN_VALUE cannot be negated, so clamp to the largest magnitude.
        if (units == Long.MIN_VALUE) {
            return -CurrencyHelper.ceilToSmallest(Long.MAX_VALUE, CurrencyHelper.currentMode());
        }
        return -CurrencyHelper.ceilToSmallest(-units, CurrencyHelper.currentMode());
    }

    /**
     * Mutable per-player record whose amounts are in smallest currency units; loanDueDay is an
     * absolute day index, with 0 meaning none.
     */
    public static final class Account {
        public String lastKnownName = "";
        public long bankBalanceUnits;
        public long savingsBalanceUnits;
        public long outstandingLoanUnits;
        public long loanDueDay;
    }

    /**
     * Keeps the name in its original case; the map key is its lowercase form.
     */
    public record KnownPlayer(UUID id, String name) {
    }
}
