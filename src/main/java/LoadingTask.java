/**
 * 后台加载线程，按 game.loadStage 执行一个加载步骤。
 */
public class LoadingTask extends Thread {
  private GameCanvas game;

  public LoadingTask(GameCanvas game) {
    this.game = game;
  }

  public void run() {
    // Only the listed stages do any work. loading becomes false after the step's method returns,
    // and also for every other stage.
    switch (this.game.loadStage) {
      case 0: this.game.loadGameData();
        break;
      case 4: this.game.loadSceneHeader();
        break;
      case 5: this.game.loadSceneImages();
        break;
      case 6: this.game.loadMenuData();
        break;
      case 7: this.game.loadSharedSprites();
        break;
      case 13: this.game.loadLevel();
        break;
      default:
        break;
    }
    this.game.loading = false;
  }
}
