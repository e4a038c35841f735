public final class SpawnState
{

  /**
   * link -1 means no link.
   */
  public SpawnState()
  { 
    this.link = -1;
  }

  /**
   * Sets up per-slot storage sized from the item's hole count (ItemInfo.imageId); each flag starts at -1.
   */
  public SpawnState(int kind, int index)
  {
    this.link = -1;

    this.kind = kind;
    this.index = index;
    this.state = 1;

    // Type 6 items without slots keep state 1, the same as every other item.
    if (ItemManager.itemTypes[kind].items[index].imageId != 0)
    {
      this.slots = new int[ItemManager.itemTypes[kind].items[index].imageId][3];
      this.flags = new int[ItemManager.itemTypes[kind].items[index].imageId];
      for (int i1 = 0; i1 < this.flags.length; i1++) {
        this.flags[i1] = -1;
      }
    }
    else if (kind == 6) {
      this.state = 1;
    }
  }

  int kind;
  int index;
  int link;
  int[] flags;
  int state;
  int[][] slots;
}
