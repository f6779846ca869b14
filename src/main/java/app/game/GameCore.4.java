package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Public fields carry menu state between paints. Several, such as maxCount, bonusTicks, fallTimer
 * and airTimer, are recomputed on every paint.
 */
public final class GameCore implements MapData, FontHolder2, MenuText {

	public int state = 1;
	public Layer[] layers;
	public int counter;
	public int coins;
	public int barX;
	public int barY;
	public int targetIndex = -1;
	public Player player;
	public int timer;
	public boolean paused;
	public Creature[] items;
	public static SpriteSheet iconSheet;
	public static SpriteSheet cardSprites;
	public static AnimatedSprite dialogSkin;
	public boolean detailOpen;
	public byte borderStyle;
	public int equipState;
	public int scrollX;
	public int scrollY;
	public int frameIndex;
	public int tickCount;
	public int elapsed;
	public int bonusTicks;
	public int maxCount;
	public int cursor2;
	public int currentPage;
	public int attackPower;
	public int attackSpeed;
	public int defense;
	public int lastVisible;
	public int critRate;
	public int chapter;
	public int menuSel;
	public int jumpCount;
	public int fallTimer;
	public int climbTimer;
	public int itemCursor;
	public int airTimer;
	public int unitEnd;
	public Creature[] cardList;
	public int buyCount;
	public int dropMultiplier;
	public byte[] data;

	// Inventory grid layout
	private static final int INVENTORY_GRID_TOP = 113;
	private static final int INVENTORY_CELL_PX = 20;

	private void paintDeck(Graphics g_2){
		drawFrame(g_2,30, 57, 180, 220,borderStyle);
		drawRaisedPanel(g_2,37, 80, 165, 23);

		player.portrait.draw(g_2,30, GameUtil.currentTime(), 73, 162, true);
		// The length check must come first. cursor2 must be a valid index, and a null entry shows
		// no name.
		if(player.bagItemsBackup.length>0&&player.bagItemsBackup[cursor2]!=null&&detailOpen)
		{
			String colorS="";
			for(int i=0;i<3;i++){
				if(player.bagItemsBackup[cursor2].flags[i]!=0)
				{
					if(i==0){
						colorS+="富有的";
					}
					else if(i==1){
						colorS+="老练的";
					}
					else if(i==2){
						colorS+="幸运的";
					}
				}
			}
			colorS=colorS+player.bagItemsBackup[cursor2].displayName;
			// 120 is half the 240px screen. Centering assumes every character is charStyles wide.
			// 66/2*3 evaluates to 99, the same row as TOOLTIP_Y in the list screens.
			drawCenteredText(g_2, colorS, MenuText.colors[player.bagItemsBackup[cursor2].extraCount], 120-MainCanvas.textRenderer.charStyles*colorS.length()/2, 66/2*3);
		}

		g_2.setColor(0x00FFFFFF);
		drawTitleBar(g_2,36, 110,18+0);
		drawTitleBar(g_2,36, 131,18+0);
		drawTitleBar(g_2,36, 152,18+0);
		drawTitleBar(g_2,92, 118,18+0);
		drawTitleBar(g_2,92, 137,18+0);
		g_2.setColor(0x0000FF00);
		// variant picks the slot position. Variants 1 and 3 share one spot, and any other variant
		// is not drawn. Equipped items must be Actor2.
		for(int i=0; i<player.equippedItems.length; i++){
			if(player.equippedItems[i]==null)continue;
			
			switch(player.equippedItems[i].variant)
			{
				case 0:
				{
					cardSprites.drawSprite(g_2, ((Actor2) player.equippedItems[i]).state, 93, 138, 0);
				}break;
				case 1:
				{
					cardSprites.drawSprite(g_2, ((Actor2) player.equippedItems[i]).state, 93, 119, 0);
				}break;
				case 2:
				{
					cardSprites.drawSprite(g_2, ((Actor2) player.equippedItems[i]).state, 37, 132, 0);
				}break;
				case 3:
				{
					cardSprites.drawSprite(g_2, ((Actor2) player.equippedItems[i]).state, 93, 119, 0);
				}break;
				case 4:
				{
					cardSprites.drawSprite(g_2, ((Actor2) player.equippedItems[i]).state, 37, 153, 0);
				}break;
				case 5:
				{
					cardSprites.drawSprite(g_2, ((Actor2) player.equippedItems[i]).state, 37, 111, 0);
				}break;
			}
		}

		paintDeckGrid(g_2, cursor2,player.bagItemsBackup);
	}
	
	private void paintDeckGrid(Graphics g_2,int selectedIndex, Creature[] itemsArray){
		// attackSpeed is the column count of the 12-cell grid and must be nonzero. attackPower
		// counts full rows in itemsArray, so it is 0 when itemsArray holds fewer than attackSpeed
		// entries, and the 61/attackPower thumb step below then throws.
		attackPower = itemsArray.length / attackSpeed;
		
		
		currentPage = selectedIndex/attackSpeed + 1;
		for(int i = 0; i < 12; i++)
		{
			drawTitleBar(g_2, 118 + i % attackSpeed * INVENTORY_CELL_PX, INVENTORY_GRID_TOP + i / attackSpeed * INVENTORY_CELL_PX, 18);
		}
		g_2.setColor(0xCCCCCC);
		g_2.fillRect(198, 116, 5, 52);
		iconSheet.drawSprite(g_2, 5, 198, 109, 0);
		iconSheet.drawSprite(g_2, 5, 198, 167, 1);
		g_2.setColor(0);
		iconSheet.drawSprite(g_2, 66, 198,  116 +  (currentPage - 1) * (61/attackPower), 0);
		g_2.setColor(0);
		//画物品列表
		if(selectedIndex/attackSpeed < 3&&defense<attackSpeed)
		{
			defense=0;
			lastVisible=11;
		}
		else if(currentPage<defense/attackSpeed+1)
		{
			defense= (selectedIndex/attackSpeed)*attackSpeed;
			
			lastVisible=defense+11;
		}
		else if(currentPage>=lastVisible/attackSpeed+1)
		{
			defense=(selectedIndex/attackSpeed+1)*attackSpeed-12;
			lastVisible=(selectedIndex/attackSpeed+1)*attackSpeed;
		}
		
		int j = defense;
		for(int i = 0; i < 12; i++){
			// Cells are filled up to player.bagCount, not the array length, so itemsArray must
			// hold at least bagCount entries.
			if(j < player.bagCount) {
				cardSprites.drawSprite(g_2, ((Actor2)itemsArray[j]).state, INVENTORY_CELL_PX * (i % attackSpeed) + 119, INVENTORY_GRID_TOP + 1 + INVENTORY_CELL_PX * (i / attackSpeed), 0);
			}

			// The focus frame can land on an empty cell past bagCount, and it is hidden while
			// equipState is nonzero.
			if(selectedIndex == j && equipState == 0) {
				//提示现在选中的格子框
				drawFocusFrame(g_2, INVENTORY_CELL_PX * (i % attackSpeed) + 117, INVENTORY_GRID_TOP + INVENTORY_CELL_PX * (i / attackSpeed), 18, 18);
			}
			j++;
		}
		
		for(int i = 0; i < 6; i++){
			drawLitFrame(g_2, 39 + i % 3 * 55, 176 + i / 3 * 18, 53, 16);
		}
		drawRaisedPanel(g_2, 38, 212, 165, 46);
		iconSheet.drawSprite(g_2, 67, 41, 177, 0);
		iconSheet.drawSprite(g_2, 58, 95, 177, 0);
		iconSheet.drawSprite(g_2, 53, 150, 177, 0);
		iconSheet.drawSprite(g_2, 54, 41, 195, 0);
		iconSheet.drawSprite(g_2, 56, 95, 195, 0);
		iconSheet.drawSprite(g_2, 57, 150, 195, 0);
		if(selectedIndex < player.bagCount && detailOpen) {


			int[] test = new int[6];
			test[0] = player.bagItemsBackup[selectedIndex].baseStats[0];
			test[1] = player.bagItemsBackup[selectedIndex].baseStats[1];
			test[2] = player.bagItemsBackup[selectedIndex].baseStats[2];
			test[3] = player.bagItemsBackup[selectedIndex].baseStats[3];
			test[4] = player.bagItemsBackup[selectedIndex].baseStats[4];
			test[5] = player.bagItemsBackup[selectedIndex].baseStats[5];
			g_2.setColor(0x00FF0000);
			for(int i = 0; i < 6; i++){

				// Negative stats are hidden. A zero stat still shows as "+0".
				if(test[i] >= 0)
				{
					// Shifts the first column 4px right and the third 4px left.
					drawText(g_2, 51 + i % 3 * 60 +(1-i%3)*2*2, 178 + i / 3 * 20, "+" + test[i], 0x03);
				}
			}

			String[] description = null;
			if(player.bagItemsBackup[selectedIndex].description != null){
				String itemDesc = player.bagItemsBackup[selectedIndex].describeAttributes();
				itemDesc = itemDesc + "|" + player.bagItemsBackup[selectedIndex].description;
				description = TextUtils.splitByWidth(itemDesc, 160);
				drawWrappedText(g_2, description, 40, 211, 165, 46);		// 物品描述
			}
		}else{
			for(int i = 0; i < 6; i++)
				drawText(g_2, (i % 3 != 0 ? 51 : 58) + i % 3 * 60, 174 + i / 3 * 22, "--", 0x03);

		}


		iconSheet.drawSprite(g_2, 68, 120 - iconSheet.spriteWidth(46)/2 , 259, 0);
		iconSheet.drawSprite(g_2, 70, 120 +iconSheet.spriteWidth(68)/2-15 , 259, 0);
	}
	private void paintScreen2(Graphics g_2) {
		MainCanvas.textRenderer.isHeadTag(-1);

		MainCanvas.textRenderer.drawString(g_2, MenuText.confirmLabels[0], 0, 320, 0);
		// Right-aligns the second label against the 240px width.
		MainCanvas.textRenderer.drawString(g_2, MenuText.confirmLabels[1], 240 - g_2.getFont().stringWidth(MenuText.confirmLabels[1]), 320, 0);
		paintMenu(g_2);

		// chapter selects the active panel. In chapter 0 menuSel picks the tab (0 for items,
		// otherwise units), and in chapter 5 critRate 1 picks items.
		switch (chapter) {
		case 0:
			if(menuSel+1 == 1)
			{
				paintItemList(g_2);
			} else {
				paintUnitList(g_2);
			}
			break;

		case 1:
		{
			paintItemList(g_2);
		} break;
		case 2:{

			paintUnitList(g_2);
		} break;
		case 3:{

			paintItemList(g_2);
			paintBuyDialog(g_2);
		} break;
		case 4:{

			paintUnitList(g_2);
			paintSellDialog(g_2);
		} break;
		case 5:{
			if(critRate==1)
			{
				paintItemList(g_2);
			} else {
				paintUnitList(g_2);
			}

			drawMessage(g_2);
		} break;
		}
	}

	private void paintMenu(Graphics g_2) {
		// 画左侧菜单
		drawFrame(g_2, 30, 57, 180, 220);
		drawRaisedPanel(g_2, 37, 80, 165, 23);

		drawRaisedPanel(g_2, 38, 198, 165, 61);

		for(int i = 0; i < 2; i++) {
			// Tabs sit 70px apart, at x 60 and 130.
			iconSheet.drawSprite(g_2, 46 + i, 60 + 35 * 2 * i, 62, 0);
			if(menuSel == i){
				drawFocusFrame(g_2, 55 + i * 70, 60, 57, 18);
			}
		}
		
		
		// 画物品列表框
		for(int i = 0; i < 20; i++){
			drawTitleBar(g_2, 94 + 20 * (i % 5), 114 + 20 * (i / 5),20);
		}

		g_2.setColor(0xffffffff);
		iconSheet.drawSprite(g_2, 65, 120 - iconSheet.spriteWidth(46)/2 , 130*2, 0);

		drawText(g_2, 120 - iconSheet.spriteWidth(46)/2+20 , 130*2, ""+player.attributes[7], 0x03);
	}
	

	private void paintItemList(Graphics g_2) {
		final int TOOLTIP_Y = 99;
		final int ITEM_NAME_Y = 86;

		// Clamping to at least 4 rows keeps the thumb step 70/maxCount at 17 or less and avoids
		// dividing by zero on an empty list. Example: 30 items give 6 rows and an 11px step, so
		// cursor 17 (row 3) puts the thumb at y 149.
		maxCount = items.length / 5;
		if(maxCount < 4) maxCount = 4;
		bonusTicks = jumpCount / 5;
		
		g_2.setColor(0xCCCCCC);
		g_2.fillRect(194, 116, 5, 70);
		iconSheet.drawSprite(g_2, 5, 194, 109, 0);
		iconSheet.drawSprite(g_2, 5, 194, 185, 1);
		iconSheet.drawSprite(g_2, 66, 194,  116 + bonusTicks * (70 / maxCount), 0);
		
		// jumpCount must be below items.length. The name and description appear only while chapter
		// 1 has focus.
		if(items.length > 0) {
			if(items[jumpCount] != null && chapter == 1){
				g_2.setColor(MenuText.colors[items[jumpCount].extraCount]);
				
				
				String colorS="";
				for(int i=0;i<3;i++)
				{
					if(items[jumpCount].flags[i]!=0)
					{
						if(i==0){
							colorS+="富有的";
						}
						else if(i==1){
							colorS+="老练的";
						}
						else if(i==2){
							colorS+="幸运的";
						}
					}
				}
				colorS=colorS+items[jumpCount].displayName;
				if(items[jumpCount].tier > 2)
				{
					MainCanvas.textRenderer.drawString(g_2, colorS, 120 - MainCanvas.textRenderer.charStyles * colorS.length() / 17, ITEM_NAME_Y, 0x11);
				} else {
					drawCenteredText(g_2, colorS, MenuText.colors[items[jumpCount].extraCount], 120 - g_2.getFont().stringWidth(colorS) / 2, TOOLTIP_Y);
				}
				
				g_2.setColor(0xFFFF0000);
				String[] description = null;
				if(items[jumpCount].description != null){
					String itemDesc;
					// Tiers up to 2 list the name plus every nonzero base stat. Higher tiers show
					// only the name before the attributes.
					if(items[jumpCount].tier <= 2)
					{
						itemDesc = colorS+"|";
						if(items[jumpCount].baseStats[0]!=0){
							itemDesc += "攻："+items[jumpCount].baseStats[0];
						}
						if(items[jumpCount].baseStats[1]!=0){
							itemDesc += " 防："+items[jumpCount].baseStats[1];
						}
						if(items[jumpCount].baseStats[2]!=0){
							itemDesc += " 爆："+items[jumpCount].baseStats[2];
						}
						if(items[jumpCount].baseStats[3]!=0){
							itemDesc += " 体："+items[jumpCount].baseStats[3];
						}
						if(items[jumpCount].baseStats[4]!=0){
							itemDesc += " 闪："+items[jumpCount].baseStats[4];
						}
						if(items[jumpCount].baseStats[5]!=0){
							itemDesc += " 魔："+items[jumpCount].baseStats[5];
						}
						itemDesc += "|";
					} else {
						itemDesc = colorS;
					}
					itemDesc = itemDesc + items[jumpCount].describeAttributes();
					itemDesc = itemDesc + "|"+items[jumpCount].description;
					description = TextUtils.splitByWidth(itemDesc, 160);
					drawWrappedText(g_2, description, 40, 198, 165, 61);		// 物品描述
				}

				g_2.setColor(0xffffffff);
				drawText(g_2, 50, 145, ""+items[jumpCount].baseValue, 0x03);

			}
		}

		
		if(items.length >= 20) {
			g_2.setColor(0x4A3D39);
			g_2.fillRect(194, 114, 7, 78);
		}

		// The item window is 20 cells (4 rows of 5) and ends on the cursor's row once the cursor
		// passes the first 20. Example: jumpCount 23 gives fallTimer 5 and climbTimer 25, so
		// entries 5..24 are drawn.
		if(jumpCount < 20){
			fallTimer = 0;
			climbTimer = 19;
		}else{
			fallTimer = (jumpCount / 5 + 1) * 5 - 20;
			climbTimer = (jumpCount / 5 + 1) * 5;
		}
		g_2.setColor(0xffffffff);
		iconSheet.drawSprite(g_2, 48, 40, 122, 0);
		
		//物品框
		for(int i=0;i<20;i++)
		{
			// Cells past the end of the list stay empty, and the loop stops once the index reaches
			// the window end or the list end.
			if(fallTimer < items.length)
			{//画物品
				cardSprites.drawSprite(g_2, ((Actor2)items[fallTimer]).state, 94 + 20 * (i % 5), 114 + 20 * (i / 5), 0);
				
				if(fallTimer == jumpCount && chapter == 1)
				{//选中物品
					drawFocusFrame(g_2, 93 + 20 * (i % 5), 114 + 20 * (i / 5), 18, 18);
				}
				
			}
			
			if(fallTimer >= climbTimer)
			{
				return;
			}
			
			if(fallTimer >= items.length)
			{
				return;
			}
			fallTimer ++;
		}
		
		
		
	}
	private void paintBuyDialog(Graphics g_2){
		drawFrame(g_2, 60, 125, 120, 70);
		MainCanvas.textRenderer.drawString(g_2, "数量", 85, 155, 0);
		MainCanvas.textRenderer.drawString(g_2, "金额", 85, 180, 0);
		// The total is unit value times count in int arithmetic. For example 3 × 150 gives 450.
		int m=buyCount * items[jumpCount].baseValue;
		drawText(g_2,125, 168, ""+m, 0x03);

		drawTitleBar(g_2,125 , 140,20);
		if(items[jumpCount].tier > 2)
		{
			dialogSkin.drawFrame(g_2,0, GameUtil.currentTime(),138 ,142, 4, true);
			dialogSkin.drawFrame(g_2,0, GameUtil.currentTime(),132,157, 7, true);
		}
		// Pads the count to two digits, so 7 shows as "07".
		drawText(g_2, 127, 143, (buyCount < 10 ? "0" : "") + buyCount, 0x03);
	}
	private void paintSellDialog(Graphics g_2){
		drawFrame(g_2, 60, 125, 120, 70);
		g_2.setColor(0xffffffff);
		// Multiplying before dividing by 4 truncates only once. With 3 units of value 10 this
		// gives 30/4 = 7, where 10/4*3 would give 6.
		int m=dropMultiplier*cardList[itemCursor].baseValue/4;
		MainCanvas.textRenderer.drawString(g_2, "数量", 85, 155, 0);
		MainCanvas.textRenderer.drawString(g_2, "金额", 85, 180, 0);
		drawText(g_2,125, 168, ""+m, 0x03);
		drawTitleBar(g_2,125 , 140,20);
		if(cardList[itemCursor].tier > 2)
		{
			dialogSkin.drawFrame(g_2,0, GameUtil.currentTime(),138 , 141, 4, true);
			dialogSkin.drawFrame(g_2,0, GameUtil.currentTime(),132,157, 7, true);
		}
		drawText(g_2, 127, 145,  (dropMultiplier < 10 ? "0" : "") + dropMultiplier, 0x03);
	}

	//Cards
	private void paintUnitList(Graphics g_2) {
		final int TOOLTIP_Y = 99;

		maxCount = cardList.length / 5;
		if(maxCount < 4) maxCount = 4;
		bonusTicks = itemCursor / 5;
		
		g_2.setColor(0xCCCCCC);
		g_2.fillRect(194, 116, 5, 70);
		iconSheet.drawSprite(g_2, 5, 194, 109, 0);
		iconSheet.drawSprite(g_2, 5, 194, 185, 1);
		iconSheet.drawSprite(g_2, 66, 194,  116 + bonusTicks * (70 / maxCount), 0);
		
		if(cardList.length > 0) {
			if(cardList[itemCursor] != null && chapter == 2){
				g_2.setColor(MenuText.colors[cardList[itemCursor].extraCount]);
				
				
				String colorS="";
				for(int i=0;i<3;i++)
				{
					if(cardList[itemCursor].flags[i]!=0)
					{
						if(i==0){
							colorS+="富有的";
						}
						else if(i==1){
							colorS+="老练的";
						}
						else if(i==2){
							colorS+="幸运的";
						}
					}
				}
				colorS=colorS+cardList[itemCursor].displayName;
				if(cardList[itemCursor].tier > 2)
				{
					MainCanvas.textRenderer.drawString(g_2, colorS, 120 - MainCanvas.textRenderer.charStyles * colorS.length() / 2, TOOLTIP_Y, 0x00);
				} else {
					drawCenteredText(g_2, colorS, MenuText.colors[cardList[itemCursor].extraCount], 120 - MainCanvas.textRenderer.charStyles * colorS.length() / 2, TOOLTIP_Y);
				}
				
				g_2.setColor(0xFFFF0000);
				String[] description = null;
				if(cardList[itemCursor].description != null){
					String itemDesc;
					if(cardList[itemCursor].tier <= 2)
					{
						itemDesc = colorS+"|";
						if(cardList[itemCursor].baseStats[0]!=0){
							itemDesc += "攻："+cardList[itemCursor].baseStats[0];
						}
						if(cardList[itemCursor].baseStats[1]!=0){
							itemDesc += " 防："+cardList[itemCursor].baseStats[1];
						}
						if(cardList[itemCursor].baseStats[2]!=0){
							itemDesc += " 爆："+cardList[itemCursor].baseStats[2];
						}
						if(cardList[itemCursor].baseStats[3]!=0){
							itemDesc += " 体："+cardList[itemCursor].baseStats[3];
						}
						if(cardList[itemCursor].baseStats[4]!=0){
							itemDesc += " 闪："+cardList[itemCursor].baseStats[4];
						}
						if(cardList[itemCursor].baseStats[5]!=0){
							itemDesc += " 气："+cardList[itemCursor].baseStats[5];
						}
						itemDesc += "|";
					} else {
						itemDesc = colorS;
					}
					itemDesc = itemDesc + cardList[itemCursor].describeAttributes();
					itemDesc = itemDesc + "|"+cardList[itemCursor].description;
					description = TextUtils.splitByWidth(itemDesc, 160);
					drawWrappedText(g_2, description, 40, 198, 165, 61);		// 物品描述
					
				}

				drawText(g_2, 50, 145, ""+(cardList[itemCursor].baseValue/4), 0x03);
				drawText(g_2, 50, 185, ""+(cardList[itemCursor].stackCount), 0x03);
			}
		}

		
		if(items.length >= 20) {
			g_2.setColor(0x4A3D39);
			g_2.fillRect(194, 114, 7, 78);
		}

		// Same 20-cell window rule as the item list. airTimer and unitEnd are fields overwritten
		// on every paint.
		if(itemCursor < 20){
			airTimer = 0;
			unitEnd = 19;
		}else{
			airTimer = (itemCursor / 5 + 1) * 5 - 20;
			unitEnd = (itemCursor / 5 + 1) * 5;
		}
		g_2.setColor(0xffffffff);
		iconSheet.drawSprite(g_2, 49, 40, 122, 0);
		iconSheet.drawSprite(g_2, 51, 40, 165, 0);
		
		//物品框
		for(int i=0;i<20;i++)
		{
			if(airTimer < cardList.length)
			{//画物品
				cardSprites.drawSprite(g_2, ((Actor2)cardList[airTimer]).state, 94 + 20 * (i % 5), 114 + 20 * (i / 5), 0);
				// The stack count overlay is drawn only for tiers above 2.
				if(cardList[airTimer].tier > 2)
				{
					drawText(g_2, 94 + 20 * (i % 5)+18-13, 114 + 20 * (i / 5)+18-10, ""+cardList[airTimer].stackCount, 0x02);
				}
				if(itemCursor == airTimer && chapter == 2)
				{//选中物品
					drawFocusFrame(g_2, 93 + 20 * (i % 5), 114 + 20 * (i / 5), 18, 18);
				}
				
			}
			
			if(airTimer == unitEnd)
			{
				return;
			}
			
			if(airTimer >= cardList.length)
			{
				return;
			}
			airTimer ++;
		}
		
		
		
	}
}
