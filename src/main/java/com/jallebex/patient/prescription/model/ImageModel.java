/*
 * Serializable holder for one image path, read through its getter.
 */
package com.jallebex.patient.prescription.model;

import java.io.Serializable;

/**
 * 处方图片
 */
public class ImageModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String imagePath;

	public String getImagePath() {
		return imagePath;
	}
}
