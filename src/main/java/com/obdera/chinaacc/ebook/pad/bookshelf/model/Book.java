/*
 * A serializable catalogue entry for an e-book. It holds descriptive, pricing, erratum, purchase
 * and display fields, plus an optional DownloadBook link. Identity is bookId alone: equals and
 * hashCode ignore every other field, so two entries with the same id collapse into one in hash
 * sets and map keys. Most members are plain accessors. getSalePrice and getGoodRepPer derive or
 * normalise a value when read.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.model;

import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;

import java.io.Serializable;

/**
 * 电子书
 */
public class Book implements Serializable {

    /**
     * Written only through setSortIndex. It is not part of equals, hashCode or toString.
     */
    private int sortIndex;
    private String bookId;
    /** 科目id */
    private String bookMajorId;
    /**
     * Stored as given, with no checks.
     */
    private String bookTopicId;
    /** 科目名称 */
    private String bookMajorName;
    private String bookName;
    /**
     * toString prints this field under the label bookUrl.
     */
    private String coverUrl;
    /** 作者 */
    private String bookAuthor;
    /** 作者简介 */
    private String bookIntroAuthor;
    /** 出版社 */
    private String bookPublisher;
    /** 出版日期 */
    private String bookPublishDate;
    /** 页数 */
    private String bookPage;
    /** 简介 */
    private String bookContent;
    /** 原价 */
    private String bookInitPrice;
    /** 出售价格 */
    private String bookPrice;
    /** 优惠劵价格 */
    private String bookRecommend;
    /** 是否能用优惠券兑换 */
    private int bookCanUseCard;
    /**
     * An int with plain accessors; this class does not interpret its values.
     */
    private int bookOos;
    /** ISBN */
    private String bookIsbn;
    /** 真正售价 */
    private String salePriceText;
    /** 勘误标记（iserratum），非0时有勘误 */
    private int erratumFlag;
    /** 勘误时间（erratumtime） */
    private String erratumTime;
    /**
     * isBuy and isShow are ints kept as given, with no checks on their range.
     */
    private int isBuy;
    private int isShow;
    /**
     * Kept as text, even if the server sends a number.
     */
    private String listNum;
    /** 选中 */
    public boolean checked;

    /**
     * Read through getGoodRepPer, which replaces missing values before returning.
     */
    private String goodRepPer;

    /** 关闭购买时间 */
    private String closeTime;
    /**
     * The download record linked to this book. toString prints it through DownloadBook.toString.
     */
    private DownloadBook downLoadBook;

    // 评论数量
    private String commentCount;


    /**
     * @return the saleCount
     */
    public String getSaleCount() {
        return saleCount;
    }

    /**
     * @param saleCount
     */
    public void setSaleCount(String saleCount) {
        this.saleCount = saleCount;
    }

    /** 销量（saleNum） */
    private String saleCount;
    /** 丛书名 */
    private String bookSeries;


    public void setBookSeries(String bookSeries) {
        this.bookSeries = bookSeries;
    }

    /**
     * Converts the text price with DisplayUtils.toNumber and narrows the result to float before
     * boxing. The returned Float is never null, and any precision beyond float is lost.
     */
    public Float getSalePrice() {
        return (float) DisplayUtils.toNumber(salePriceText);
    }

    public String getSalePriceText() {
        return salePriceText;
    }

    /**
     * getSalePrice reads this text, so setting it changes the numeric price too.
     */
    public void setSalePriceText(String salePriceText) {
        this.salePriceText = salePriceText;
    }


    /**
     * 获取勘误标记
     */
    public int getErratumFlag() {
        return erratumFlag;
    }

    /**
     * Stored as given; this class does not test the flag.
     */
    public void setErratumFlag(int erratumFlag) {
        this.erratumFlag = erratumFlag;
    }

    public String getErratumTime() {
        return erratumTime;
    }

    public void setErratumTime(String erratumTime) {
        this.erratumTime = erratumTime;
    }


    public DownloadBook getDownLoadBook() {
        return downLoadBook;
    }

    public void setDownLoadBook(DownloadBook downLoadBook) {
        this.downLoadBook = downLoadBook;
    }


    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getIsBuy() {
        return isBuy;
    }

    public void setIsBuy(int isBuy) {
        this.isBuy = isBuy;
    }

    public String getBookMajorId() {
        return bookMajorId;
    }

    public void setBookMajorId(String bookMajorId) {
        this.bookMajorId = bookMajorId;
    }

    public String getBookTopicId() {
        return bookTopicId;
    }

    public void setBookTopicId(String bookTopicId) {
        this.bookTopicId = bookTopicId;
    }

    public String getBookMajorName() {
        return bookMajorName;
    }

    public void setBookMajorName(String bookMajorName) {
        this.bookMajorName = bookMajorName;
    }

    /**
     * 取得 Book 作者
     *
     * @return 作者
     */
    public String getBookAuthor() {
        return bookAuthor;
    }

    /**
     * 设置 Book 作者
     *
     * @param bookAuthor 作者
     */
    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    /**
     * 取得Book 作者简介
     */
    public String getBookIntroAuthor() {
        return bookIntroAuthor;
    }

    /**
     * 设置Book 作者简介
     */
    public void setBookIntroAuthor(String bookIntroAuthor) {
        this.bookIntroAuthor = bookIntroAuthor;
    }


    /**
     * 取得Book 出版社
     *
     * @return 出版社
     */
    public String getBookPublisher() {
        return bookPublisher;
    }

    /**
     * 设置Book 出版社
     *
     * @param bookPublisher 出版社
     */
    public void setBookPublisher(String bookPublisher) {
        this.bookPublisher = bookPublisher;
    }

    /**
     * 取得Book 出版日期
     *
     * @return 出版日期
     */
    public String getBookPublishDate() {
        return bookPublishDate;
    }

    /**
     * 设置Book 出版日期
     *
     * @param bookPublishDate 出版日期
     */
    public void setBookPublishDate(String bookPublishDate) {
        this.bookPublishDate = bookPublishDate;
    }

    /**
     * 取得Book 页数
     *
     * @return 页数
     */
    public String getBookPage() {
        return bookPage;
    }

    /**
     * 设置Book 页数
     *
     * @param bookPage 页数
     */
    public void setBookPage(String bookPage) {
        this.bookPage = bookPage;
    }

    /**
     * 取得Book 简介
     *
     * @return 简介
     */
    public String getBookContent() {
        return bookContent;
    }

    /**
     * 设置Book 简介
     *
     * @param bookContent 简介
     */
    public void setBookContent(String bookContent) {
        this.bookContent = bookContent;
    }

    /**
     * 取得Book 原价
     *
     * @return 原价
     */
    public String getBookInitPrice() {
        return bookInitPrice;
    }

    /**
     * 设置Book 原价
     *
     * @param bookInitPrice 原价
     */
    public void setBookInitPrice(String bookInitPrice) {
        this.bookInitPrice = bookInitPrice;
    }

    /**
     * 取得Book 出售价格
     *
     * @return 出售价格
     */
    public String getBookPrice() {
        return bookPrice;
    }

    /**
     * 设置Book 出售价格
     *
     * @param bookPrice 出售价格
     */
    public void setBookPrice(String bookPrice) {
        this.bookPrice = bookPrice;
    }

    /**
     * 取得Book 优惠劵价格
     *
     * @return 优惠劵价格
     */
    public String getBookRecommend() {
        return bookRecommend;
    }

    /**
     * 设置Book 优惠劵价格
     *
     * @param bookRecommend 优惠劵价格
     */
    public void setBookRecommend(String bookRecommend) {
        this.bookRecommend = bookRecommend;
    }

    /**
     * 取得Book ISBN
     *
     * @return ISBN
     */
    public String getBookIsbn() {
        return bookIsbn;
    }

    /**
     * 设置Book ISBN
     *
     * @param bookIsbn ISBN
     */
    public void setBookIsbn(String bookIsbn) {
        this.bookIsbn = bookIsbn;
    }

    /**
     * 取得Book 封面图片地址
     *
     * @return 封面图片地址
     */
    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * 设置Book 封面图片地址
     *
     * @param coverUrl 封面图片地址
     */
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * 取得Book ID
     *
     * @return ID
     */
    public String getBookId() {
        return bookId;
    }

    /**
     * 设置 Book ID
     *
     * @param bookId ID
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * 取得Book 名称
     *
     * @return 名称
     */
    public String getBookName() {
        return bookName;
    }

    /**
     * 设置Book 名称
     *
     * @param bookName Book名称
     */
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getBookCanUseCard() {
        return bookCanUseCard;
    }

    public void setBookCanUseCard(int bookCanUseCard) {
        this.bookCanUseCard = bookCanUseCard;
    }


    public int getBookOos() {
        return bookOos;
    }

    public void setBookOos(int bookOos) {
        this.bookOos = bookOos;
    }


    public String getListNum() {
        return listNum;
    }

    public void setListNum(String listNum) {
        this.listNum = listNum;
    }


    /**
     * Normalises when read: null, "0" and the text "null" all become "100%". That value is written
     * back into the field, so later reads and toString also see "100%".
     */
    public String getGoodRepPer() {
        if ("0".equals(goodRepPer) || "null".equals(goodRepPer) || goodRepPer == null) {
            goodRepPer = "100%";
        }
        return goodRepPer;
    }

    public void setGoodRepPer(String goodRepPer) {
        this.goodRepPer = goodRepPer;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * The hash depends only on bookId: 31 + bookId.hashCode(), or 31 when the id is null. This
     * matches equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
        return result;
    }

    /**
     * Equality follows bookId only, so two entries with different names but the same id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so a subclass instance never equals a plain Book with
        // the same id.
        if (getClass() != obj.getClass())
            return false;
        Book other = (Book) obj;
        // Two books whose ids are both null are equal.
        if (bookId == null) {
            if (other.bookId != null)
                return false;
        } else if (!bookId.equals(other.bookId))
            return false;
        return true;
    }


    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Lists only part of the state. sortIndex, saleCount, bookSeries, erratumTime, erratumFlag,
     * salePriceText and checked are left out.
     */
    @Override
    public String toString() {
        return "Book [bookId=" + bookId + ", bookMajorId=" + bookMajorId
                + ", bookTopicId=" + bookTopicId + ", bookMajorName="
                + bookMajorName + ", bookName=" + bookName + ", bookUrl="
                + coverUrl + ", bookAuthor=" + bookAuthor + ", bookIntroAuthor="
                + bookIntroAuthor + ", bookPublisher=" + bookPublisher
                + ", bookPublishDate=" + bookPublishDate + ", bookPage="
                + bookPage + ", bookContent=" + bookContent + ", bookInitPrice="
                + bookInitPrice + ", bookPrice=" + bookPrice
                + ", bookRecommend=" + bookRecommend + ", bookCanUseCard="
                + bookCanUseCard + ", bookOos=" + bookOos + ", bookIsbn="
                + bookIsbn + ", isBuy=" + isBuy + ", isShow=" + isShow
                + ", listNum=" + listNum + ", downLoadBook=" + downLoadBook
                + ", commentCount=" + commentCount + ", goodRepPer="
                + goodRepPer + ", closeTime=" + closeTime + "]";
    }
}
