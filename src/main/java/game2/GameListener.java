/*
 * Declares the callbacks a host implements to show messages, stats, options, items, text and
 * titles, and to log, scroll and set speed, volume, mode, size and position.
 */
package game2;

public interface GameListener
{
  void showMessage(int id, String title, String text);
  void setStat(int id, String label, int value);
  void showOptions(int id, String[] options);
  void addItem(int id, LevelActor actor, String label, int value);
  void drawText(int id, int value, String text);
  void setText(int id, int value, String text);
  void showTitle(int id, String title);
  void log(String message);
  void scrollTo(int position);
  void setSpeed(int speed);
  void setVolume(int volume);
  void setMode(int mode);
  void setSize(int width, int height);
  void setPosition(int x, int y);
}
