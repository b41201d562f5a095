package com.dorlatec.iitgo.rdesktop;

/**
 * A layout of rows and columns that tells the size of each.
 */
interface GridBox {
	int getRows();

	int getCols();

	float getWidth(int col);

	float getHeight(int row);
}
