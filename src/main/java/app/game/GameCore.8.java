package app.game;
import java.util.Vector;

public final class GameCore implements MapData, FontHolder2, MenuText {
	public int stage = 1;
	public Vector pendingEvents;
	public Vector activeQueue;
	public Vector inventoryItems;
	public int pageIndex;
	public int pageCount;
	public boolean paused;
	public int frameCounter;
	public int selected = -1;
	public PageStack overlay;
	public PlayerActor player;
	public int counter;
	public MainCanvas canvas;
	public int pendingScreen = -1;
	public QteEvent activeDialog;
	public byte messageStyle;
	public Actor2[] equipment;
	public int frame2 = 0;
	public Creature[] items;
	public int spriteCount = 0;
	public static FrameAnimator dialogSkin;
	public boolean detailOpen;
	public int hintCounter;
	public byte borderStyle;
	public byte listCursor;
	public int itemCount;
	public int cooldown;
	public int maxCount;
	public int costCursor;
	public int comboCount;
	public Creature[] cards;
	public int cardIndex;
	public int cursorIndex;
	public int bonusTicks;
	public int barX;
	public int barY;
	public int barWidth;
	public int lastDamage;
	public String message;
	public int critRate;
	public int chapter;
	public int menuSel;
	public int jumpCount;
	public int itemCursor;
	public String[] labels;
	public Creature[] cardList;
	public int buyCount;
	public int dropMultiplier;
	public byte[] actorLevels;
	private void handlePhaseInput()
	  {
	    // 按键掩码: 1/64 上, 2/4096 下, 524288/256 左, 4/1024 右, 8/512/32768 确认, 16384 返回
	    switch ( itemCount )
	    {
	      case 0:
	    	//  * 0 - 初始状态
			  //  * 1 - 弹出选择 Mount / Bag
			  //  * 2 - Bag列表选择
			  //  * 3 - 确认提示
			  //  * 4 - 融合确认
	        // ===== 左右切换 位置0-3 =====
	        if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) || MainCanvas.isKeyDown( 1 ) )
	        {
	          if ( cardIndex > 0 ) cardIndex--;
              requestScrollReset();
	        }
	        if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) || MainCanvas.isKeyDown( 2 ) )
	        {
	          if ( cardIndex < 3 ) cardIndex++;
              requestScrollReset();
	        }

	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Position 3 is the fusion command. Positions 0 to 2 are the slots.
	          if ( cardIndex == 3 ) setPhase( 4 );  //是 combination
	          else { setPhase( 1 ); } // 上下选择
	        }

	        // ===== 清除所有 =====
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          // Back returns every filled slot to the bag, empties all slots, then rebuilds the
	          // list so it shows the returned tiles.
	          for ( int i = 0; i < cards.length; i++ )
	          {
	            if ( cards[i] != null ) player.addItemToBag( cards[i] );
							cards[i] = null;
	          }
						rebuildVisibleTiles( false );
						detailOpen = false;
	        }
	        break;
	      case 1: //选择 Mount / Bag
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // lastDamage is the row in this popup: 0 mounts from the bag, 1 unmounts the slot, 2
	          // goes back.
	          if ( lastDamage == 2 ) setPhase( 0 );
	          else if ( lastDamage == 0 )
	          {
	            // Phase 2 is entered only with a non-empty list, because its confirm reads
	            // cardList[cursorIndex].
	            if ( cardList.length > 0 ) setPhase( 2 );
	          }
	          else
	          {
	            // Unmount - 将装备之拼图返回Bag
	            if ( cards[cardIndex] != null )
	            {
	              player.addItemToBag( cards[cardIndex] );
	              cards[cardIndex] = null;
	              setPhase( 0 );
	            }
	          }
	        }
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          if ( lastDamage > 0 ) lastDamage--;
	        }
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          if ( lastDamage < 2 ) lastDamage++;
	        }
	        break;
	      case 2: //组合 Bag列表
	        // ===== 上下左右移动 =====
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          // The bag list is a grid five wide. Vertical moves happen only if the target index
	          // exists. For example, with 12 entries, down from 8 would reach 13, so the cursor
	          // stays at 8.
	          if ( cursorIndex - 5 >= 0 ) cursorIndex -= 5;
              requestScrollReset();
	        }
	          if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          if ( cursorIndex + 5 <= cardList.length - 1 ) cursorIndex += 5;
              requestScrollReset();
	        }

	          if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) )
	        {
	          if ( cursorIndex > 0 ) cursorIndex--;
              requestScrollReset();
	        }
	        if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	        {
	          if ( cursorIndex < cardList.length - 1 ) cursorIndex++;
              requestScrollReset();
	        }

	          if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setPhase( 0 );
	        }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Slot 0 only accepts types 62, 63 and 64, and slots 1 and 2 reject them. A mismatch
	          // shows craftMessages[0] and leaves both the slot and the bag untouched.
	          if ( ( cardIndex == 0 && ( ( (Actor2) cardList[cursorIndex] ).type == 62 || ( (Actor2) cardList[cursorIndex] ).type == 63 || ( (Actor2) cardList[cursorIndex] ).type == 64 ) ) || ( cardIndex != 0 && ( ( (Actor2) cardList[cursorIndex] ).type != 62 && ( (Actor2) cardList[cursorIndex] ).type != 63 && ( (Actor2) cardList[cursorIndex] ).type != 64 ) ) )
	          {
	            message = craftMessages[0];
	            // The cooldown field holds the phase to return to when the message in phase 3 is
	            // dismissed. Here it is 2, so dismissing goes back to the bag list.
	            setPhase( 3 );cooldown = 2;// 3确认提示
	            return;
	          }
	          // A tile already in the slot goes back to the bag before it is overwritten, so the
	          // swap never drops it.
	          if ( cards[cardIndex] != null ) player.addItemToBag( cards[cardIndex] );
	          cards[cardIndex] = new Creature( cardList[cursorIndex], 1, this );
	          // Types other than 62 to 64 are removed from bagItemsBackup, taking only the first
	          // entry of a matching type. Types 62 to 64 are taken as one unit from the stack.
	          if ( ( (Actor2) cardList[cursorIndex] ).type != 62 && ( (Actor2) cardList[cursorIndex] ).type != 63 && ( (Actor2) cardList[cursorIndex] ).type != 64 )
	          {
	            for ( int i = 0; i < player.bagCount; i++ )
	            {
	              if ( player.bagItemsBackup[i] != null && ( (Actor2) player.bagItemsBackup[i] ).type == ( (Actor2) cardList[cursorIndex] ).type )
	              {
	                player.removeBagItem( i );
	                break;
	              }
	            }
	          }
	          else player.removeItemStack( ( (Actor2) cardList[cursorIndex] ).type, 1, cardList[cursorIndex] );
	          setPhase( 0 );
	          return;
	        }
	        break;
	      case 3: //确认提示
	        if ( MainCanvas.isKeyDown( 16384 ) || MainCanvas.isKeyDown( 8 ) )
	        {
	          setPhase( cooldown );
	        }
	        break;
	      case 4: // 确认三拼图组合
	        checkTileCombination();
	        break;
	    }
	  }

	  /**
	   * Fusion rules. Slot 0 must be filled and its extraCount must not be 3. At least one of
	   * slots 1 and 2 must be filled. Rejected combinations set a message and consume nothing, and
	   * every path ends in phase 3 returning to phase 0.
	   */
	  private void checkTileCombination()
	  {
	    if ( cards[0] == null )
	    {
	      message = craftMessages[1];
	      setPhase( 3 );cooldown = 0;
	      return;
	    }
	    if ( cards[0].extraCount == 3 )
	    {
	      message = craftMessages[2];
	      setPhase( 3 );cooldown = 0;
	      return;
	    }
	    if ( cards[1] == null && cards[2] == null )
	    {
	      message = craftMessages[4];
	      setPhase( 3 );cooldown = 0;
	      return;
	    }
	    if ( cards[1] != null && cards[2] != null )
	    {
	      if ( ( (Actor2) cards[1] ).type == ids[0] && ( (Actor2) cards[2] ).type == ids[0] )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      if ( ( ( (Actor2) cards[1] ).type == ids[1] && ( (Actor2) cards[2] ).type == ids[2] ) ||
	           ( ( (Actor2) cards[2] ).type == ids[1] && ( (Actor2) cards[1] ).type == ids[2] ) )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      // By this point the ids[1] and ids[2] pair has been rejected. So any remaining ids[1]
	      // (for example with ids[0]) boosts a stat and consumes the tiles.
	      if ( ( (Actor2) cards[1] ).type == ids[1] || ( (Actor2) cards[2] ).type == ids[1] )
	      {
	        cards[0].boostRandomStat();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      // When neither tile is ids[2], the tiles are consumed with craftMessages[6] and slot 0
	      // gets no stat change.
	      if ( ( (Actor2) cards[1] ).type != ids[2] && ( (Actor2) cards[2] ).type != ids[2] )
	      {
	        message = craftMessages[6];
	        removeSelectedTiles();
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      // Ageing is allowed only while tagIndex is below 3, so this path never pushes it past 3.
	      // At the cap, all three tiles go back to the bag unchanged.
	      if ( cards[0].tagIndex < 3 )
	      {
	        ageTile( cards[0] );
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      message = craftMessages[7];
	      player.addItemToBag( cards[0] );
	      player.addItemToBag( cards[1] );
	      player.addItemToBag( cards[2] );
	      cards[0] = null;
	      cards[1] = null;cards[2] = null;
	      setPhase( 3 );cooldown = 0;
	      return;
	    }
	    if ( cards[1] == null )
	    {
	      if ( ( (Actor2) cards[2] ).type == ids[0] )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );cooldown = 0;
	      }
	      else if ( ( (Actor2) cards[2] ).type == ids[1] )
	      {
	        cards[0].rerollBaseStats();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );cooldown = 0;
	      }
	      else if ( ( (Actor2) cards[2] ).type == ids[2] )
	      {
	        cards[0].randomizeGrowth();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );cooldown = 0;
	      }
	      else
	      {
	        message = craftMessages[6];
	        removeSelectedTiles();
	        setPhase( 3 );
	        cooldown = 0;
	      }
	      return;
	    }
	    if ( cards[2] == null )
	    {
	      if ( ( (Actor2) cards[1] ).type == ids[0] )
	      {
	        message = craftMessages[3];
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      if ( ( (Actor2) cards[1] ).type == ids[1] )
	      {
	        cards[0].rerollBaseStats();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      if ( ( (Actor2) cards[1] ).type == ids[2] )
	      {
	        cards[0].randomizeGrowth();
	        removeSelectedTiles();
	        message = craftMessages[5];
	        setPhase( 3 );cooldown = 0;
	        return;
	      }
	      message = craftMessages[6];
	      removeSelectedTiles();
	      setPhase( 3 );
	      cooldown = 0;
	    }
	  }

	  /**
	   * Only slot 0 is returned to the bag. Slots 1 and 2 are cleared without being returned,
	   * which is how those tiles are consumed. The add must run before the slot is nulled.
	   */
	  private void removeSelectedTiles()
	  {
	    player.addItemToBag( cards[0] );
	    cards[0] = null;
	    cards[1] = null;
	    cards[2] = null;
	  }

	  /**
	   * Raises tagIndex by one and grows each of the six base stats by a random amount up to a
	   * tenth of its value. For example, 47 gives mod 4 and adds GameUtil.randomInt(0, 4). Stats
	   * below 10 give mod 0 and stay unchanged.
	   */
	  private static void ageTile( Creature tile )
	  {
	    tile.tagIndex++;
	    for ( int i = 0; i < 6; i++ )
	    {
	      int mod;
	      if ( ( mod = tile.baseStats[i] / 10 ) != 0 ) tile.baseStats[i] += GameUtil.randomInt( 0, mod );
	    }
	  }

	  /**
	   * Entering a phase has side effects. Phase 0 rebuilds the tile list, phase 1 puts the
	   * Mount/Unmount/Back row on 0, and phase 2 puts the bag cursor on 0.
	   */
	  private void setPhase( int nextPhase )
	  {
	    itemCount = nextPhase;
	    switch ( itemCount )
	    {
	      case 0: rebuildVisibleTiles( false );
	        break;
	      case 1: lastDamage = 0;
	        break;
	      case 2: cursorIndex = 0;
	    }
	  }

	  /**
	   * With false, the list holds every bagItemsBackup entry plus only the stack items of type 62
	   * to 64. With true, it includes every stack item. Any cursor into cardList must be reset or
	   * bounds-checked after this runs.
	   */
	  private void rebuildVisibleTiles( boolean allBagTiles )
	  {
	    cardList = new Creature[0];
	    for ( int i = 0; i < player.bagCount; i++ ) cardList = (Creature[]) Creature.appendCreature( cardList, player.bagItemsBackup[i] );
	    for ( int i = 0; i < player.stackCount; i++ )
	    {
	      if ( allBagTiles || ( (Actor2) player.bagItems[i] ).type == 62 || ( (Actor2) player.bagItems[i] ).type == 63 || ( (Actor2) player.bagItems[i] ).type == 64 ) cardList = (Creature[]) Creature.appendCreature( cardList, player.bagItems[i] );
	    }
	  }

	  private void updateConfirm()
	  {
	    switch ( comboCount )
	    {
	      case 0:
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          // The option cursor wraps within 1 to 4. Back sets it to 0 as it closes the panel.
	          costCursor = costCursor < 4 ? costCursor + 1 : 1;
	        }
	        else if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          costCursor = costCursor > 1 ? costCursor - 1 : 4;
	        }
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          detailOpen = false;
	          costCursor = 0;
	        }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Option 2 toggles GameUtil.initialized. Turning it off stops the Engine, and
	          // turning it on replays MainCanvas.currentMusic.
	          if ( costCursor == 2 )
	          {
	            if ( GameUtil.initialized )
	            {
	              GameUtil.initialized = false;
	              Engine.getInstance();Engine.stop();
	            }
	            else
	            {
	              GameUtil.initialized = true;
	              MainCanvas.playMusic( MainCanvas.currentMusic );
	            }
	          }
	          else if ( costCursor == 1 )
	          {
	            setState( 0 );
	            detailOpen = false;
	            MainCanvas.keyFlags = 0;
	            borderStyle = 0;
	            listCursor = 0;
	            resetPage();
	          }
	          else setScreen( costCursor ); // 查看选项
	        }
	        break;
	      case 1: //查看操作详情
	        if ( MainCanvas.isKeyDown( 16384 ) ) setScreen( 0 );
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          detailOpen = false;
	          costCursor = 0;
	        }
	        break;
	      case 2:
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	            detailOpen = false;
	          setScreen( 0 );
	        }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          if ( GameUtil.initialized )
	          {
	            GameUtil.initialized = false;
	            Engine.getInstance();Engine.stop();
	          }
	          else
	          {
	            GameUtil.initialized = true;
	            MainCanvas.playMusic( MainCanvas.currentMusic );
	          }
	        }
	        break;
	      case 3: //帮助说明
	       if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setScreen( 0 );
	        }
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	            if ( MainCanvas.helpScroll > 0 ) MainCanvas.helpScroll--;
	        }
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	            if ( MainCanvas.helpScroll < MainCanvas.scrollMax ) MainCanvas.helpScroll++;
	        }
	        break;
	      case 4: // 返回主菜单
	       if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setScreen( 0 );
	        }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Resources and stage data are released before the game state is cleared and the
	          // main menu is shown.
	          releaseResources();
	          clearStage();
	          clearGameState();
	          canvas.showMainMenu();
	          canvas.setMenu( (byte) 0, (byte) 5 );
	          canvas.recordCursor = -1;
	          canvas.setScreen( (byte) 2 );
	        }
	    }
	  }

	  public final void clearGameState()
	  {
	    // The static PlayerActor caches are cleared only when a player exists. tileCounts is
	    // replaced with four zeros.
	    if ( player != null )
	    {
	      PlayerActor.imageCache = null;
	      PlayerActor.spriteCache = null;
	      PlayerActor.effectCache = null;
	    }
	    if ( player != null ) player.cachedSprites = null;
	    player = null;inventoryItems = null;
	    activeQueue = null;
	    GameCounters.tileCounts = new int[4];
	    MainCanvas.lastRecordIndex = -1;
	    ResourceCache.clearCache();
	  }

	  public final void scrollHorizontally( int delta )
	  {
	    if ( delta == 0 ) return;
	    // Adds delta to attributes[0], capped at getMaxHp(). A zero delta returns early.
	    player.attributes[0] = ( player.attributes[0] + delta < player.getMaxHp() ) ?
	                                     player.attributes[0] + delta : player.getMaxHp();
	  }

	  public final void scrollVertically( int delta )
	  {
	    if ( delta == 0 ) return;
	    // Adds delta to attributes[2], capped at getMaxMp().
	    player.attributes[2] = ( player.attributes[2] + delta < player.getMaxMp() ) ?
	                                     player.attributes[2] + delta : player.getMaxMp();
	  }

	  private void updateShopInput()
	  {
	    switch ( chapter )
	    {
	      case 0: // 买/卖选择
	        if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) ||
	             MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	        {
	          menuSel = menuSel == 0 ? 1 : 0;
	        }
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setState( 0 );
	          detailOpen = false;
	        }
	        // The down keys also confirm here. Buying is always allowed, but selling opens only
	        // when cardList is non-empty.
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) || MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          if ( menuSel + 1 == 1 )
	          {
	            setSubState2( menuSel + 1 );
	          }
	          else if ( cardList.length > 0 ) setSubState2( menuSel + 1 );
	        }
	        break;
	      case 1: // 购买列表
	        if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	        {
	          if ( jumpCount - 5 >= 0 ) jumpCount -= 5;
              requestScrollReset();
          }
	        if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	        {
	          if ( jumpCount + 5 <= items.length - 1 ) jumpCount += 5;
              requestScrollReset();
	        }
	        if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) )
	        {
	          if ( jumpCount > 0 ) jumpCount--;
              requestScrollReset();
          }
	        if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	        {
	          if ( jumpCount < items.length - 1 ) jumpCount++;
              requestScrollReset();
          }
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setSubState2( 0 );
	        }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          setSubState2( 3 );
	        }
	        break;
	      case 2: // 卖出列表
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setSubState2( 0 );
	        }
	          if ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) )
	          {
	            if ( itemCursor - 5 >= 0 ) itemCursor -= 5;
	            requestScrollReset();
	          }
	          if ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) )
	          {
	            if ( itemCursor + 5 <= cardList.length - 1 ) itemCursor += 5;
	            requestScrollReset();
	          }
	          if ( MainCanvas.isKeyDown( 524288 ) || MainCanvas.isKeyDown( 256 ) )
	          {
	            if ( itemCursor > 0 ) itemCursor--;
	            requestScrollReset();
	          }
	          if ( MainCanvas.isKeyDown( 4 ) || MainCanvas.isKeyDown( 1024 ) )
	          {
	            if ( itemCursor < cardList.length - 1 ) itemCursor++;
	            requestScrollReset();
	          }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // Tier 4 items cannot be sold. critRate is the sub-state to return to after message
	          // state 5: 1 is the buy list, 2 is the sell list.
	          if ( cardList[itemCursor].tier == 4 )
	          {
	            critRate = 2;
	            message = moneyMessages[2];
	            setSubState2( 5 );
	          }
	          else setSubState2( 4 );
	        }
	        break;
	      case 3: // 购买数量
	        // The count can be changed only for tier above 2. Lower tiers always buy exactly 1.
	        // The count wraps within 1 to 99, so 99 plus one gives 1.
	        if ( ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) ) &&
	             items[jumpCount].tier > 2 )
	        {
	          buyCount = ( buyCount > 1 ) ? buyCount - 1 : 99;
	        }
	        if ( ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) ) &&
	             items[jumpCount].tier > 2 )
	        {
	          buyCount = ( buyCount < 99 ) ? buyCount + 1 : 1;
	        }
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setSubState2( 1 );
	        }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // The total cost is count times unit price, for example 5 × 120 = 600 against
	          // attributes[7].
	          if ( player.attributes[7] < buyCount * items[jumpCount].baseValue )
	          {
	            critRate = 1; // 购买返回
	            message = moneyMessages[0];
	            setSubState2( 5 );
	          }
	          else if ( items[jumpCount].tier > 2 && player.countSpaceFor( ( (Actor2) items[jumpCount] ).type, buyCount ) < 0 )
	          {
	            critRate = 1; // 购买返回
	            message = moneyMessages[1];
	            setSubState2( 5 );
	          }
	          else if ( items[jumpCount].tier <= 2 && player.getFreeBagSlots() < 0 )
	          {
	            critRate = 1; // 购买返回
	            message = moneyMessages[3];
	            setSubState2( 5 );
	          }
	          else
	          {
	            // Items are added one call at a time, and money is deducted only after all adds.
	            for ( int i = 0; i < buyCount; i++ ) player.addItemToBag( items[jumpCount] );
	            player.attributes[7] -= buyCount * items[jumpCount].baseValue;
	            setSubState2( 1 );
	            canvas.showMessage = true;
	            canvas.messageText = "购买成功 \n按5键或确认键返回";
	          }
	        }
	        break;
	      case 4: // 卖出数量
	        if ( ( MainCanvas.isKeyDown( 1 ) || MainCanvas.isKeyDown( 64 ) ) &&
	             cardList[itemCursor].tier > 2 )
	        {
	          // The sell count wraps within 1 to the stack size of the selected entry.
	          dropMultiplier = ( dropMultiplier > 1 ) ? dropMultiplier - 1 : cardList[itemCursor].stackCount;
	        }
	        if ( ( MainCanvas.isKeyDown( 2 ) || MainCanvas.isKeyDown( 4096 ) ) &&
	             cardList[itemCursor].tier > 2 )
	        {
	          dropMultiplier = ( dropMultiplier < cardList[itemCursor].stackCount ) ?
	                                    dropMultiplier + 1 : 1;
	        }
	        if ( MainCanvas.isKeyDown( 16384 ) )
	        {
	          setSubState2( 2 );
	        }
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) )
	        {
	          // This check adds baseValue × count / 2 to current money. For example, 200 × 3 / 2 =
	          // 300 is compared against 99999999.
	          if ( player.attributes[7] +
	               cardList[itemCursor].baseValue * dropMultiplier / 2 > 99999999 ) // 超过上限
	          {
	            critRate = 2; // 卖出返回
	            message = moneyMessages[4];
	            setSubState2( 5 );
	          }
	          else
	          {
	            // Tier 2 and below sells exactly one matching item, matched by type, tagIndex and
	            // nameTag. It credits baseValue / 4 once, using integer division, so 150 gives 37.
	            if ( cardList[itemCursor].tier <= 2 )
	            {
	              for ( int i = 0; i < player.bagCount; i++ )
	              {
	                if ( player.bagItemsBackup[i] != null &&
	                     ( (Actor2) player.bagItemsBackup[i] ).type == ( (Actor2) cardList[itemCursor] ).type &&
	                     player.bagItemsBackup[i].tagIndex == cardList[itemCursor].tagIndex &&
	                     player.bagItemsBackup[i].nameTag.equals( cardList[itemCursor].nameTag ) )
	                {
	                  player.attributes[7] += cardList[itemCursor].baseValue / 4;
	                  player.removeBagItem( i );
	                  break;
	                }
	              }
	            }
	            else
	            {
	              // Stackable items credit baseValue × count / 4. For example, 200 × 3 / 4 = 150.
	              player.attributes[7] += cardList[itemCursor].baseValue * dropMultiplier / 4;
	              player.removeItemStack( ( (Actor2) cardList[itemCursor] ).type,
	dropMultiplier, cardList[itemCursor] );
	            }
	            // The list is rebuilt with all stack items so the sell list reflects what was
	            // removed. Sub-state 2 then resets the cursor, or falls back to the menu if the
	            // list is empty.
	            rebuildVisibleTiles( true );
	            setSubState2( 2 );
	          }
	        }
	        break;
	      case 5:
	        if ( MainCanvas.isKeyDown( 8 ) || MainCanvas.isKeyDown( 512 ) || MainCanvas.isKeyDown( 32768 ) ||
	             MainCanvas.isKeyDown( 16384 ) )
	        {
	          setSubState2( critRate );
	        }
	        break;
	    }
	    // All key state is cleared after each pass of shop input, whatever sub-state handled it.
	    MainCanvas.clearKeys();
	  }

	  private void setSubState2( int nextPhase )
	  {
	    chapter = nextPhase;
	    switch ( chapter )
	    {
	      case 0: jumpCount = 0;MainCanvas.clearKeys();
	        break;
	      case 1:
	        break;
	      case 2:
	        // An empty sell list cannot be browsed, so it falls back to the buy/sell choice.
	        if ( cardList.length > 0 )
	        {
	          itemCursor = 0;
	          break;
	        }
	        setSubState2( 0 );
	        break;
	      case 3: // 购买数量
	        buyCount = 1;
	        break;
	      case 4: // 卖出
	        dropMultiplier = 1;
	    }
	  }
}
