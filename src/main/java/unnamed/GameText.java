package unnamed;

public class GameText {
    public static String attackPrompt, capitalCityPrompt, commandPrompt, defendPrompt, maxLoyaltyText, strategyPrompt, supportPrompt, targetCityPrompt;
    public static String[] classNames, duelMessages, mapTacticNames, eventMessages, eventTexts, firstNames, lastNames, levelNames, formationNames, mapTacticHelp, tacticHelp, resourceNames, resultTexts, settingNames, slotLabels, switchNames, tacticNames;
    public static String[][] titles;
    public static String battleDayText(int day) { return ""; }
}
