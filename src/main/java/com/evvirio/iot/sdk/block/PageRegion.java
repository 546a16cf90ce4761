/*
 * Keeps a 1024-byte page table of 512 big-endian shorts, one per page, where 0xffff (-1) marks a
 * free page and any other value is that page's content. getPages and findEmptyPage scan the table,
 * writePage stores a Page's content at twice its number, and getBytes exposes the raw table. Page
 * objects read the block size and two header fields from the BootRegion held in a static field,
 * which every new PageRegion replaces.
 */
package com.evvirio.iot.sdk.block;

import com.evvirio.iot.sdk.util.ObjectUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class PageRegion {
	/**
	 * Static so that Page can reach it; the last PageRegion constructed decides what all Page
	 * instances read.
	 */
	static BootRegion bootRegion;
	ByteBuffer buffer;

	public PageRegion(BootRegion bootRegion) {
		this.bootRegion = bootRegion;
		buffer = ByteBuffer.allocate(1024);
		fillBlank();
	}

	private void fillBlank() {
		// 512 relative putShort calls fill all 1024 bytes with 0xff.
		int len = 256 * 2;
		for (int i = 0; i < len; i++) {
			buffer.putShort((short) 0xffff);
		}
	}

	public void load(byte[] data) throws DataFormatException{
		// Only a table of exactly 1024 bytes is accepted.
		if (data.length != buffer.capacity()) {
			throw new DataFormatException("存储页区数据格式错误");
		}
		buffer.position(0);
		buffer.put(data);
	}

	public List<Page> getPages() {
		List<Page> pages = new ArrayList<Page>();
		int pageAmount = 256 * 2;
		for (short i = 0; i < pageAmount; i++) {
			short pageContent = getShortAt(i * 2);
			if (ObjectUtils.isNotEqual(pageContent, -1)) {
				Page page = new Page(i);
				page.setContent(pageContent);
				pages.add(page);
			}
		}
		return pages;
	}
	
	
	public Page findEmptyPage(){
		Page page = null;
		int pageAmount = 256 * 2;
		for (short i = 0; i < pageAmount; i++) {
			short pageContent = getShortAt(i * 2);
			// Returns the lowest-numbered free page, or null when all 512 are in use.
			if (ObjectUtils.isEqual(pageContent, -1)) {
				page = new Page(i);
				page.setContent(pageContent);
				return page;
			}
		}
		return page;
		
	}
	

	/**
	 * 写入页号对应的内容以标记使用情况
	 */
	public void writePage(Page page) {
		// Page numbers 0..511 map to byte offsets 0..1022.
		putShortAt(page.getPageNumber() * 2, page.getContent());
	}

	private short getShortAt(int position) {
		return buffer.getShort(position);
	}

	private void putShortAt(int position, short num) {
		buffer.putShort(position, num);
	}

	BootRegion getBootRegion(){
		return bootRegion;
	}
	public byte[] getBytes(){
		return buffer.array();
	}
	
	
	
	public static class Page{
		private short content;
		private short pageNumber;
		private int address;

		public Page(short pageNumber) {
			this.pageNumber = pageNumber;
			// With the defaults, offsets 14 and 18 both hold 1, so page 3 gets (1 + 1) × 1024 + 6
			// = 2054.
			this.address = (bootRegion.getFormatVersion() + bootRegion.getFlags()) * bootRegion.getBlockSize() + pageNumber * 2 ;
		}
	
		public short getPageNumber() {
			return pageNumber;
		}

		public void setContent(short content) {
			this.content = content;
		}

		public short getContent() {
			return content;
		}
		
		public int getAddress(){
			return address;
		}

		public int getByteLength() {
			// Content counts blocks: content 3 with 1024-byte blocks gives 3072.
			return content * bootRegion.getBlockSize();
		}
		
		public int getPageSize(){
			return bootRegion.getBlockSize();
		}

		/**
		 * The base of the setting's cache file name: the page number.
		 */
		public String getFileName() {
			return String.valueOf(pageNumber);
		}
	}
	
	
}
