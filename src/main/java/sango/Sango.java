package sango;
import javax.microedition.midlet.MIDlet;
public class Sango extends MIDlet { protected void startApp(){} protected void pauseApp(){} protected void destroyApp(boolean u){} public void showGame(){} public void quitGame(){} }
