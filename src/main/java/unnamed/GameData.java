package unnamed;
public class GameData {}
