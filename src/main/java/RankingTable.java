/**
 * Constant tables: three thresholds, plus seven-entry lists of names, ranks, scores and money
 * amounts, with scores and money both in descending order.
 */
interface RankingTable {

    int[] thresholds = {48, 120, 192};

    String[] names = {"Ray", "Nina", "Tom", "Lea", "Hugo", "Vera", "Ben"};

    byte[] ranks = {0, 1, 2, 3, 4,
        5, 6,};

    int[] scores = {100000, 85000, 70000, 55000, 25000, 7000, 500};

    long[] money = {
        5000000L, 4600000L, 3800000L, 3300000L, 2700000L, 2300000L,
        2000000L,};
}
