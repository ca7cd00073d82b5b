package vjik;

/**
 * Set to MELEE in init and switched to DUEL once only one opponent remains.
 */
enum CombatMode {
    DUEL, // Мы сражаемся один на один
    MELEE // Мы находимся в групповой потасовке
};
