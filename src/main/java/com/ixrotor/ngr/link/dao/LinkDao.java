package com.ixrotor.ngr.link.dao;

import com.ixrotor.ngr.data.model.MyLink;
import com.ixrotor.show.link.LinkManager;
import com.ixrotor.show.link.LinkVO;

/**
 * Reads the link registry (table t_hyperlink) through LinkManager.
 */
public class LinkDao {

	/**
	 * The link of that short link. As LinkManager, an unknown short link gives a link with null
	 * name and url and isRes 0.
	 */
	public MyLink getMyLinkByShortLink(String shortLink) {
		LinkVO vo = LinkManager.getMyLinkByShortLink(shortLink);
		return new MyLink(vo.getLinkName(), vo.getIsRes(), vo.getLinkUrl());
	}
}
