/* Stand-in for on:Core's ImagePort. */
package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Variable;

import java.awt.image.BufferedImage;

public class ImagePort extends Variable<BufferedImage> {
}
