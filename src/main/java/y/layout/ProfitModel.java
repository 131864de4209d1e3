/*
 * Scores one label candidate; a larger result marks a better place.
 */
package y.layout;

/**
 * Rates label candidates; a higher profit is a better place.
 */
public interface ProfitModel {

  public double getProfit(LabelCandidate candidate);
}
