package unnamed;
public class GameText {}
